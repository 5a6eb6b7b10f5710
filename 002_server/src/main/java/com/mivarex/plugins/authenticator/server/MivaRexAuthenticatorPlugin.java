package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

/**
 * Plugin entry point that pf4j hands the PluginWrapper to; all behaviour comes from
 * AbstractSpringPlugin.
 */
public class MivaRexAuthenticatorPlugin extends AbstractSpringPlugin {

	public MivaRexAuthenticatorPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
