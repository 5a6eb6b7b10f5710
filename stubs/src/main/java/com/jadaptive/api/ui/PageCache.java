/*
 * Stand-in for the host application's PageCache, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.ui;

public interface PageCache {

	Page resolvePage(Class<? extends Page> page);
}
