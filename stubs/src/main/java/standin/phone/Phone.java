/*
 * Stand-in for the authenticator app on a phone, which can't be had here. It does what the app
 * does with the server's formats: reads the registration QR, registers with Curve25519 and Ed25519
 * keys, checks the server's answer, proves itself and answers requests to sign.
 */
package standin.phone;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.jce.Curve25519;
import com.sshtools.common.ssh.components.jce.JCEComponentManager;
import com.sshtools.common.ssh.components.jce.SshEd25519PublicKey;
import com.sshtools.common.ssh.components.jce.SshEd25519PublicKeyJCE;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

public class Phone {

	private final Properties keys;
	private byte[] secret;

	public Phone(Properties keys) {
		this.keys = keys;
	}

	public Phone() {
		this(new Properties());
	}

	public Properties getKeys() {
		return keys;
	}

	/**
	 * Reads the registration QR's bytes and answers the fields that the phone posts to register.
	 */
	public Map<String, String> register(byte[] qr, String token) throws IOException {
		try (var reader = new ByteArrayReader(qr)) {
			keys.setProperty("server", reader.readString());
			keys.setProperty("username", reader.readString());
			var serverKey = reader.readBinaryString();
			var agreement = new byte[32];
			var registrationKey = new byte[32];
			JCEComponentManager.getSecureRandom().nextBytes(agreement);
			Curve25519.keygen(registrationKey, null, agreement);
			secret = new byte[32];
			Curve25519.curve(secret, agreement, serverKey);
			var pair = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
			keys.setProperty("key", SshKeyUtils.getFormattedKey(pair, null));
			var encoder = Base64.getEncoder();
			return Map.of("principalId", keys.getProperty("username"), "deviceToken", token, "deviceInformation",
					"Stand-in phone", "registrationKey", encoder.encodeToString(registrationKey), "publicKey",
					encoder.encodeToString(((SshEd25519PublicKey) pair.getPublicKey()).getA()), "signature",
					encoder.encodeToString(pair.getPrivateKey().sign(secret)));
		} catch (SshException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Checks the server's signature of the registration it answered, then keeps its keys.
	 */
	public void registered(Object registration) throws IOException {
		Map<?, ?> fields = new ObjectMapper().convertValue(registration, Map.class);
		try (var writer = new ByteArrayWriter()) {
			for (var name : new String[] { "uuid", "username", "email", "publicKey" })
				writer.writeString((String) fields.get(name));
			writer.writeBinaryString(secret);
			var serverKey = new SshEd25519PublicKeyJCE(Base64.getDecoder().decode((String) fields.get("publicKey")));
			if (!serverKey.verifySignature(Base64.getDecoder().decode((String) fields.get("signature")),
					writer.toByteArray()))
				throw new IOException("The server's signature of the registration does not verify.");
		} catch (SshException | java.security.GeneralSecurityException e) {
			throw new IOException(e.getMessage(), e);
		}
		for (var name : new String[] { "uuid", "fingerprint", "rsaPrivateKey", "rsaFingerprint" })
			keys.setProperty(name, (String) fields.get(name));
	}

	public String fingerprint() {
		return keys.getProperty("fingerprint");
	}

	/**
	 * The fields that prove this phone holds the key with the fingerprint: the registration's uuid,
	 * the time and the signature of both.
	 */
	public Map<String, String> proof(String fingerprint) throws IOException {
		var timestamp = System.currentTimeMillis();
		try (var writer = new ByteArrayWriter()) {
			writer.writeString(keys.getProperty("uuid"));
			writer.writeUINT64(timestamp);
			return Map.of("uuid", keys.getProperty("uuid"), "timestamp", String.valueOf(timestamp), "fingerprint",
					fingerprint, "signature", Base64.getEncoder().encodeToString(sign(fingerprint, writer.toByteArray())));
		}
	}

	/**
	 * The phone's response to a request to sign the URL-safe Base64 payload.
	 */
	public String response(String payload, String fingerprint, int flags) throws IOException {
		try (var writer = new ByteArrayWriter()) {
			writer.writeBoolean(true);
			writer.writeString("");
			writer.writeString(fingerprint);
			writer.writeInt(flags);
			writer.writeBinaryString(sign(fingerprint, Base64.getUrlDecoder().decode(payload)));
			writer.writeString("");
			return Base64.getUrlEncoder().encodeToString(writer.toByteArray());
		}
	}

	/**
	 * Signs a pending request to sign; answers the fields that the phone posts to accept it.
	 */
	public Map<String, String> approve(String pending) throws IOException {
		try (var reader = new ByteArrayReader(Base64.getUrlDecoder().decode(pending))) {
			var uuid = reader.readString();
			var payload = reader.readString();
			var fingerprint = reader.readString();
			return Map.of("uuid", uuid, "signature", response(payload, fingerprint, (int) reader.readInt()));
		}
	}

	/**
	 * Refuses a pending request to sign; answers the fields that the phone posts to reject it.
	 */
	public Map<String, String> reject(String pending) throws IOException {
		try (var reader = new ByteArrayReader(Base64.getUrlDecoder().decode(pending))) {
			return Map.of("uuid", reader.readString(), "reason", "1");
		}
	}

	private byte[] sign(String fingerprint, byte[] data) throws IOException {
		var key = fingerprint.equals(keys.getProperty("rsaFingerprint")) ? "rsaPrivateKey" : "key";
		try {
			SshKeyPair pair = SshKeyUtils.getPrivateKey(keys.getProperty(key), (String) null);
			return pair.getPrivateKey().sign(data);
		} catch (InvalidPassphraseException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
