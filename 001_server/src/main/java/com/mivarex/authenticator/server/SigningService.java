package com.mivarex.authenticator.server;

import java.io.IOException;
import java.util.Optional;

public interface SigningService<P extends AuthenticatorPrincipal> {

	/**
	 * Returns a string for the pushed request; request may be empty.
	 */
	public String pushSignRequest(AuthenticationEngine<P> engine, P principal,
			String remoteHost, String remoteName, String requestText, String authorizeText, String fingerprint,
			int flags, Optional<String> request) throws IOException, NoAccessException;

	void accept(String handle, String payload);

	void reject(String handle, int code);
}
