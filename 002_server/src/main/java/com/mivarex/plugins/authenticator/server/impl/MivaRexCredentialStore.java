/*
 * Provides the engine's key storage through platform services. Per-user registration keys are
 * Base64 text on the AuthenticatorUser record. One global Ed25519 private key is kept as a
 * property. That key is generated on its first request with a random 64-character passphrase,
 * which is stored encrypted and decrypted on read. The passphrase property exists only after
 * getGlobalPrivateKey has generated the key.
 */
package com.mivarex.plugins.authenticator.server.impl;

import com.jadaptive.api.app.PropertyService;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.encrypt.EncryptionService;
import com.jadaptive.utils.Utils;
import com.mivarex.authenticator.server.CredentialStore;
import com.mivarex.plugins.authenticator.server.AuthenticatorUser;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshPrivateKeyFile;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.io.IOException;
import java.util.Base64;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MivaRexCredentialStore implements CredentialStore<AuthenticatorUser> {
	
	@Autowired
	private TenantAwareObjectDatabase<AuthenticatorUser> authenticatorUsers; 
	
	@Autowired
	private PropertyService propertyService;
	
	@Autowired
	private EncryptionService encryptionService;

	@Override
	public byte[] getRegistrationPrivateKey(AuthenticatorUser principal) {
		// Reverses the Base64 encoding applied in setRegistrationPrivateKey.
		return Base64.getDecoder().decode(principal.getRegistrationKey());
	}

	/**
	 * synchronized so that concurrent first calls on this bean see the stored key instead of each
	 * generating one.
	 */
	@Override
	public synchronized String getGlobalPrivateKey(AuthenticatorUser principal) {
		String key = propertyService.getString("authenticator.privateKey", null);
		if(Objects.isNull(key)) {
			String passphrase = Utils.generateRandomAlphaNumericString(64);
			try {
				SshKeyPair pair = SshKeyPairGenerator.generateKeyPair("ed25519", 256);
				// Builds a passphrase-protected private key file with the comment "MivaRex
				// Authenticator".
				SshPrivateKeyFile file = SshPrivateKeyFileFactory.create(pair, passphrase, "MivaRex Authenticator", 0);
				
				// The formatted key file is kept as UTF-8 text in the property.
				key = new String(file.getFormattedKey(), "UTF-8");
				// The key is written before the passphrase. A failure between the two writes would
				// leave a key with no stored passphrase.
				propertyService.setString("authenticator.privateKey", key);
				propertyService.setString("authenticator.passphrase", encryptionService.encrypt(passphrase));
				
			} catch (IOException | SshException e) {
				// Generation or formatting errors become unchecked, so the caller gets no key
				// instead of a partial one.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return key;
	}


	@Override
	public String getGlobalPrivateKeyPassphrase(AuthenticatorUser principal) {
		// Returns the decrypted passphrase saved alongside the global key.
		return encryptionService.decrypt(propertyService.getString("authenticator.passphrase",  ""));
	}

	@Override
	public void setRegistrationPrivateKey(AuthenticatorUser principal, byte[] privateKey) {
		// The raw key bytes are stored as Base64 and the record is saved at once, so
		// getRegistrationPrivateKey can read them back.
		principal.setRegistrationKey(Base64.getEncoder().encodeToString(privateKey));
		authenticatorUsers.saveOrUpdate(principal);
	}
}
