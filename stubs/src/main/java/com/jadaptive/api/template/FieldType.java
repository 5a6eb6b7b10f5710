/*
 * Stand-in for the host application's FieldType, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.template;

public enum FieldType {
	TEXT, TEXT_AREA, OBJECT_REFERENCE
}
