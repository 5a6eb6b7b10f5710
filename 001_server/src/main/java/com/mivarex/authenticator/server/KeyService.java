package com.mivarex.authenticator.server;

import java.io.IOException;

public interface KeyService<P extends AuthenticatorPrincipal> {
	/**
	 * Returns a key pair as an array of byte arrays.
	 */
	byte[][] generateKeyPair();

	String getFingerprint(String key);

	byte[] calcSecret(byte[] key, byte[] serverPublicKey);

	Registration generateRegistrationSignature(AuthenticationEngine<P> engine, P principal, byte[] pub,
			byte[] clientSigning, byte[] clientVerifying, byte[] secret, String id, String remoteName,
			String userName) throws IOException;

	/**
	 * Checks a signature against the client verifying key and the given key.
	 */
	boolean verifySignature(String signature, byte[] clientVerifying, byte[] key) throws IOException;
}
