/*
 * Stand-in for the host application's AuthenticationModule, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.auth;

public class AuthenticationModule {

	private final String uuid;

	public AuthenticationModule(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}
}
