/*
 * Stand-in for the host application's AuthenticatorPage, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.auth;

public interface AuthenticatorPage {

	String getAuthenticatorUUID();
}
