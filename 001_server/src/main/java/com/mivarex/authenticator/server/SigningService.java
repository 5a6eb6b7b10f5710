/*
 * Sends signing requests to a device and receives their outcome. pushSignRequest starts a request,
 * and accept or reject later resolves it by uuid with either the device's signature or a numeric
 * reason.
 */
package com.mivarex.authenticator.server;

import java.io.IOException;
import java.util.Optional;

public interface SigningService<P extends AuthenticatorPrincipal> {

	/**
	 * Returns a string for the pushed request; remoteAddress may be empty.
	 */
	public String pushSignRequest(AuthenticationEngine<P> engine, P principal,
			String fingerprint, String notificationTitle, String authorizationText, String authorizeText, String payload,
			int flags, Optional<String> remoteAddress) throws IOException, NoAccessException;

	void accept(String uuid, String signature);

	void reject(String uuid, int reason);
}
