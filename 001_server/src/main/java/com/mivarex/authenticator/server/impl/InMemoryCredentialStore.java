/*
 * Keeps credentials in memory for the life of the store. It holds a registration private key per
 * principal and one ed25519 private key shared by every principal. The shared key is created on
 * first request and protected by a passphrase made randomly for each store instance.
 */
package com.mivarex.authenticator.server.impl;

import com.mivarex.authenticator.server.AuthenticatorPrincipal;
import com.mivarex.authenticator.server.CredentialStore;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InMemoryCredentialStore<P extends AuthenticatorPrincipal> implements CredentialStore<P> {

	private Map<P, byte[]> regKeys = Collections.synchronizedMap(new HashMap<>());
	private String globalPassphrase = UUID.randomUUID().toString();
	private String globalKey;
	
	@Override
	public byte[] getRegistrationPrivateKey(P principal) {
		byte[] v = regKeys.get(principal);
		// A principal with no stored key is an error rather than an empty result.
		if(v == null)
			throw new IllegalArgumentException("No registration private key.");
		return v;
	}

	/**
	 * Synchronized so that concurrent first calls generate only one key; later calls return the
	 * same encoded text.
	 */
	@Override
	public synchronized String getGlobalPrivateKey(P principal) {
		if(globalKey == null) {
			try {
				globalKey = new String(SshPrivateKeyFileFactory.create(SshKeyPairGenerator.generateKeyPair("ed25519", 256),
						globalPassphrase, "MivaRex Authenticator", 0).getFormattedKey(), "UTF-8");
			} catch (IOException | SshException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return globalKey;
	}

	@Override
	public String getGlobalPrivateKeyPassphrase(P principal) {
		return globalPassphrase ;
	}

	@Override
	public void setRegistrationPrivateKey(P principal, byte[] privateKey) {
		regKeys.put(principal, privateKey);
	}
}
