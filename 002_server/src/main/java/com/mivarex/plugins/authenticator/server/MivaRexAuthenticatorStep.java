/*
 * Registers the authenticator as an authentication step. It is a secret step rather than an
 * identity step, always reports itself ready, and points its configuration page at the path ending
 * in AuthenticatorConfiguration's resource key.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.auth.AuthenticationStep;

import org.pf4j.Extension;

@Extension
public class MivaRexAuthenticatorStep implements AuthenticationStep {

	@Override
	public String getResourceKey() {
		return MivaRexAuthenticatorService.BUNDLE;
	}

	@Override
	public boolean isIdentityStep() {
		return false;
	}

	@Override
	public boolean isSecretStep() {
		return true;
	}

	@Override
	public String getConfigurationPage() {
		return "config/authenticatorConfiguration";
	}

	@Override
	public String getBundle() {
		return MivaRexAuthenticatorService.BUNDLE;
	}

	public String getIcon() {
		return "fa-mobile-signal-out";
	}

	@Override
	public boolean isReady() {
		return true;
	}
		
}
