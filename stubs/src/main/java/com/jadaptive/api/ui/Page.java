/*
 * Stand-in for the host application's Page, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.ui;

import org.pf4j.ExtensionPoint;

public interface Page extends ExtensionPoint {

	/**
	 * Where the page is served, under /app/ui/; null for a page shown in place.
	 */
	String getUri();
}
