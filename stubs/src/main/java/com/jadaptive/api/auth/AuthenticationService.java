/*
 * Stand-in for the host application's AuthenticationService, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.auth;

import com.jadaptive.api.ui.Page;

import java.util.Optional;

public interface AuthenticationService {

	AuthenticationState getCurrentState();

	void completeAuthentication(AuthenticationState state, Optional<AuthenticatorPage> page);

	AuthenticationModule getAuthenticationModule(String uuid);

	void registerAuthenticationPage(AuthenticationModule module, Class<? extends Page> page);
}
