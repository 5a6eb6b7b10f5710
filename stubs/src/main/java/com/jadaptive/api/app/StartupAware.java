/*
 * Stand-in for the host application's StartupAware, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.app;

public interface StartupAware {

	void onApplicationStartup();
}
