/*
 * Produces a new random TOTP shared secret on each call. It uses a Google Authenticator instance
 * set to 30-second steps and a window of 5. Those settings govern code checking, not the key
 * returned, so each call yields an independent key.
 */
package com.mivarex.authenticator.server.impl;

import com.mivarex.authenticator.server.AuthenticationEngine;
import com.mivarex.authenticator.server.AuthenticatorPrincipal;
import com.mivarex.authenticator.server.TOTPGenerator;
import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorConfig;

import java.util.concurrent.TimeUnit;

public class GoogleTOTPGenerator<P extends AuthenticatorPrincipal> implements TOTPGenerator<P> {
	@Override
	public String generateTOTP(AuthenticationEngine<P> engine, P principal) {

		final GoogleAuthenticator gAuth = new GoogleAuthenticator(new GoogleAuthenticatorConfig.GoogleAuthenticatorConfigBuilder()
				.setTimeStepSizeInMillis(TimeUnit.SECONDS.toMillis(30)).setWindowSize(5).build());

		return gAuth.createCredentials().getKey();
	}
}
