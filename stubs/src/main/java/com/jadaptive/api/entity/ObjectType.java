/*
 * Stand-in for the host application's ObjectType, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.entity;

public enum ObjectType {
	COLLECTION, SINGLETON
}
