/*
 * Stand-in for the host application's PropertyService, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.app;

public interface PropertyService {

	String getString(String name, String defaultValue);

	void setString(String name, String value);
}
