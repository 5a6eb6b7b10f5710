/*
 * Stand-in for the host application's AbstractSpringPlugin, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.spring;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public abstract class AbstractSpringPlugin extends Plugin {

	protected AbstractSpringPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
