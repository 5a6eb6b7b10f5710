package com.mivarex.authenticator.server.impl;

import com.mivarex.authenticator.server.AuthenticatorPrincipal;
import com.mivarex.authenticator.server.CredentialStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keys are held in memory only and are lost when the process restarts.
 */
public class InMemoryCredentialStore<P extends AuthenticatorPrincipal> implements CredentialStore<P> {

	private Map<P, byte[]> regKeys = Collections.synchronizedMap(new HashMap<>());
	/**
	 * A random passphrase per store instance, so it changes on every restart.
	 */
	private String globalPassphrase = UUID.randomUUID().toString();
	
	@Override
	public byte[] getRegistrationPrivateKey(P principal) {
		byte[] v = regKeys.get(principal);
		// An unset principal throws here instead of returning null.
		if(v == null)
			throw new IllegalArgumentException("No registration private key.");
		return v;
	}

	@Override
	public String getGlobalPrivateKey(P principal) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public String getGlobalPrivateKeyPassphrase(P principal) {
		return globalPassphrase ;
	}

	@Override
	public void setRegistrationPrivateKey(P principal, byte[] privateKey) {
		// Stores the array reference as given and replaces any earlier key for the same principal.
		regKeys.put(principal, privateKey);
	}
}
