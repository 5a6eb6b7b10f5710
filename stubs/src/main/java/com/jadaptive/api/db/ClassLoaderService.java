/*
 * Stand-in for the host application's ClassLoaderService, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.db;

import java.net.URL;

public interface ClassLoaderService {

	URL getResource(String name);
}
