/*
 * Provides the server's key operations on top of the Maverick SSH library: Curve25519 key pairs
 * and shared secrets, fingerprints, signature checks, and building a registration record. During
 * registration, the device's Ed25519 key must first verify its own signature over the payload. The
 * server then signs the principal's identity and the secret with a global key and creates a fresh
 * RSA pair. It packs the results into a registration, adding a TOTP value only when a generator
 * was given.
 */
package com.mivarex.authenticator.server.impl;

import com.mivarex.authenticator.server.AuthenticationEngine;
import com.mivarex.authenticator.server.AuthenticatorPrincipal;
import com.mivarex.authenticator.server.KeyService;
import com.mivarex.authenticator.server.Registration;
import com.mivarex.authenticator.server.TOTPGenerator;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.publickey.SshPrivateKeyFile;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.jce.Curve25519;
import com.sshtools.common.ssh.components.jce.JCEComponentManager;
import com.sshtools.common.ssh.components.jce.SshEd25519PublicKey;
import com.sshtools.common.ssh.components.jce.SshEd25519PublicKeyJCE;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Optional;

public class MaverickKeyService<P extends AuthenticatorPrincipal> implements KeyService<P> {

	/**
	 * Empty only after the no-argument constructor, in which case registrations get no TOTP.
	 */
	private final Optional<TOTPGenerator<P>> totpGenerator;
	
	public MaverickKeyService(TOTPGenerator<P> totpGenerator) {
		super();
		this.totpGenerator = Optional.of(totpGenerator);
	}

	@Override
	public byte[][] generateKeyPair() {
		byte[] priv = new byte[32];
		byte[] pub = new byte[32];
		// The private key is 32 random bytes, and keygen derives the matching public key into pub.
		JCEComponentManager.getSecureRandom().nextBytes(priv);
		Curve25519.keygen(pub, null, priv);
		// Public key first, private key second, so callers must index in that order.
		return new byte[][] { pub, priv };
	}

	public MaverickKeyService() {
		super();
		this.totpGenerator = Optional.empty();
	}

	@Override
	public String getFingerprint(String encodedKey) {
		try {
			return SshKeyUtils.getPublicKey(encodedKey).getFingerprint();
		} catch (SshException | IOException e) {
			// Parse failures surface as an unchecked exception, not IOException.
			throw new IllegalArgumentException("Failed to parse key.", e);
		}
	}

	@SuppressWarnings("resource")
	@Override
	public Registration generateRegistrationSignature(AuthenticationEngine<P> engine, P principal, byte[] pub, byte[] secret, byte[] signature, byte[] payload,
			String deviceInformation, String globalPrivateKey, String globalPassphrase) throws IOException {

		try {
			SshEd25519PublicKeyJCE pk = new SshEd25519PublicKeyJCE(pub);
			// The device key must have signed the payload, or registration stops before the global
			// key is even loaded.
			if (!pk.verifySignature(signature, payload)) {
				throw new IllegalStateException("Invalid signature");
			}
			// A wrong passphrase raises InvalidPassphraseException, which is rethrown below as
			// IOException.
			SshKeyPair pair = SshKeyUtils.getPrivateKey(globalPrivateKey, globalPassphrase);
			byte[] sig;
			// The signed blob is, in order, UUID, name, email, the base64 global public key, then
			// the secret as a length-prefixed binary string. A verifier must rebuild exactly this
			// order.
			try(ByteArrayWriter writer = new ByteArrayWriter()) {
				writer.writeString(principal.getUUID());
				writer.writeString(principal.getName());
				writer.writeString(principal.getEmail());
				// The cast requires the global key to be Ed25519; any other type throws
				// ClassCastException, which is not caught here.
				writer.writeString(Base64.getEncoder().encodeToString(((SshEd25519PublicKey)pair.getPublicKey()).getA()));
				writer.writeBinaryString(secret);
				sig = pair.getPrivateKey().sign(writer.toByteArray());
			}
			// A new 3072-bit RSA pair is made per registration, and its private key is formatted
			// with a null passphrase.
			SshKeyPair rsa = SshKeyPairGenerator.generateKeyPair("ssh-rsa", 3072);
			SshPrivateKeyFile file = SshPrivateKeyFileFactory.create(rsa, null, "Legacy Key", 0);
			var rsaPrivateKey = new String(file.getFormattedKey(), "UTF-8");
			var rsaFingerprint = rsa.getPublicKey().getFingerprint();
			
			// The device key's OpenSSH line carries deviceInformation as its comment.
			var modernKey = SshKeyUtils.getOpenSSHFormattedKey(pk, deviceInformation);
			var legacyKey = SshKeyUtils.getOpenSSHFormattedKey(rsa.getPublicKey(), "Legacy RSA");
			var registration = new DefaultRegistration();
			registration.setUuid(principal.getUUID());
			registration.setUsername(principal.getName());
			registration.setEmail(principal.getEmail());
			// This field holds the server's global public key, while the fingerprint below is the
			// device key's.
			registration.setPublicKey(Base64.getEncoder().encodeToString(((SshEd25519PublicKey)pair.getPublicKey()).getA()));
			registration.setFingerprint(pk.getFingerprint());
			registration.setSignature(Base64.getEncoder().encodeToString(sig));
			registration.setRsaPrivateKey(rsaPrivateKey);
			registration.setRsaFingerprint(rsaFingerprint);
			registration.setModernKey(modernKey);
			registration.setLegacyKey(legacyKey);
			totpGenerator.ifPresent(g -> registration.setTotp(g.generateTOTP(engine, principal)));
			return registration;
		} catch (SshException | InvalidPassphraseException | NoSuchAlgorithmException
				| InvalidKeySpecException | NoSuchProviderException sshe) {
			// The library's checked exceptions are collapsed into one IOException.
			throw new IOException("Encryption failure.", sshe);
		}
	}

	@Override
	public byte[] calcSecret(byte[] publicKey, byte[] privateKey) {
		byte[] secret = new byte[32];
		// This is X25519 agreement: each side's private key with the other's public key yields the
		// same 32 bytes.
		Curve25519.curve(secret, privateKey, publicKey);
		return secret;
	}

	@Override
	public boolean verifySignature(String encodedKey, byte[] sig, byte[] data) throws IOException {
		try {
			return SshKeyUtils.getPublicKey(encodedKey).verifySignature(sig, data);
		} catch (IOException ioe) {
			// Rethrown as is, so only SshException gets wrapped.
			throw ioe;
		} catch (SshException e) {
			throw new IOException("Encryption failure.", e);
		}
	}
}
