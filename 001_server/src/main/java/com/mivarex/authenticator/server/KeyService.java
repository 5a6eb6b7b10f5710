/*
 * Key operations the engine depends on: generating key pairs as byte arrays, fingerprinting
 * encoded keys, deriving a shared secret from a public and a private key, building a registration
 * result and verifying signatures.
 */
package com.mivarex.authenticator.server;

import java.io.IOException;

public interface KeyService<P extends AuthenticatorPrincipal> {
	byte[][] generateKeyPair();

	String getFingerprint(String key);

	byte[] calcSecret(byte[] publicKey, byte[] privateKey);

	Registration generateRegistrationSignature(AuthenticationEngine<P> engine, P principal, byte[] pub,
			byte[] secret, byte[] signature, byte[] payload, String deviceInformation, String globalPrivateKey,
			String globalPassphrase) throws IOException;

	/**
	 * Checks a signature of the data against the given encoded public key.
	 */
	boolean verifySignature(String encodedKey, byte[] sig, byte[] data) throws IOException;
}
