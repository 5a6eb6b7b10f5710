/*
 * Tests the engine end to end on an in-memory build whose DefaultSigningService shares the pending
 * map with the test. Before each test a fresh engine is built and a Phone is registered from the
 * engine's QR with push token token1, so every test starts with one device holding a modern key
 * and a legacy key. Signing tests call answer() first. Its thread polls pending until signPayload
 * posts a request under the fingerprint, then accepts or rejects through the engine, which lets
 * the waiting signPayload finish.
 */
package com.mivarex.authenticator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivarex.authenticator.server.impl.DefaultSigningService;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.phone.Phone;

class AuthenticationEngineTest {

	static final String USER = System.getProperty("user.name");
	static final String PAYLOAD = Base64.getUrlEncoder().encodeToString("sign me".getBytes());

	/**
	 * Shared with the signing service; answer() finds posted requests here, keyed by fingerprint.
	 */
	Map<String, String> pending = new ConcurrentHashMap<>();
	DefaultSigningService<AuthenticatorPrincipal> signing = new DefaultSigningService<>(pending);
	AuthenticationEngine<AuthenticatorPrincipal> engine;
	Phone phone = new Phone();
	Registration registration;

	@BeforeEach
	void registerPhone() throws Exception {
		// A generous timeout so the polling answer() thread is in time; one test lowers it to 100
		// to force a timeout.
		signing.setTimeout(5000);
		engine = AuthenticationEngineBuilder.newLocalInMemoryAuthenticationEngineBuilder().withSigningService(signing)
				.build();
		// Phone.register reads the QR bytes and returns the fields that registerAuthenticator
		// takes, including the signature.
		var fields = phone.register(engine.generateRegistrationQR("https://localhost", principal()), "token1");
		registration = register(fields, fields.get("signature"));
		phone.registered(registration);
	}

	AuthenticatorPrincipal principal() throws Exception {
		return engine.getPrinicpalStore().get(USER).get();
	}

	Registration register(Map<String, String> fields, String signature) throws Exception {
		return engine.registerAuthenticator(principal(), fields.get("deviceToken"), fields.get("deviceInformation"),
				fields.get("registrationKey"), fields.get("publicKey"), signature);
	}

	Optional<Device> verify(Map<String, String> proof) throws Exception {
		return engine.verifyDevice(principal(), Long.parseLong(proof.get("timestamp")), proof.get("fingerprint"),
				proof.get("signature"));
	}

	void answer(String fingerprint, boolean approve) {
		new Thread(() -> {
			try {
				String request;
				// Waits for signPayload's request for this fingerprint, checking every 10 ms; a
				// failure in this thread does not reach the test directly and shows up only as the
				// signing call failing.
				while ((request = pending.get(fingerprint)) == null)
					Thread.sleep(10);
				if (approve) {
					var answer = phone.approve(request);
					engine.accept(answer.get("uuid"), answer.get("signature"));
				} else
					engine.reject(phone.reject(request).get("uuid"), 1);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
	}

	@Test
	void buildNamesTheMissingStore() {
		var local = AuthenticationEngineBuilder.newLocalAuthenticationEngineBuilder();
		// The local builder lacks a credential store and the empty builder lacks a principal
		// store; the in-memory engine has no push service.
		assertEquals("No com.mivarex.authenticator.server.CredentialStore set.",
				assertThrows(IllegalStateException.class, local::build).getMessage());
		var empty = AuthenticationEngineBuilder.newEmptyAuthenticationEngineBuilder(AuthenticatorPrincipal.class);
		assertTrue(assertThrows(IllegalStateException.class, empty::build).getMessage().contains("PrincipalStore"));
		assertTrue(engine.getPushNotificationService().isEmpty());
	}

	@Test
	void registrationQRCarriesRemoteNameUserAndKey() throws Exception {
		try (var reader = new ByteArrayReader(engine.generateRegistrationQR("https://remote", principal()))) {
			assertEquals("https://remote", reader.readString());
			assertEquals(USER, reader.readString());
			// The QR holds the remote name, the user name and then the 32-byte registration public
			// key.
			assertEquals(32, reader.readBinaryString().length);
		}
	}

	@Test
	void registerStoresTheDeviceWithItsKeys() throws Exception {
		var device = engine.getDeviceStore().getDevice(principal()).get();
		assertEquals("Stand-in phone", device.getName());
		assertEquals("token1", device.getFirebaseToken());
		assertEquals(registration.getModernKey(), device.getModernKey());
		// The legacy key is checked through its fingerprint, which must equal the registration's
		// RSA fingerprint.
		assertEquals(registration.getRsaFingerprint(), SshKeyUtils.getFingerprint(device.getLegacyKey()));
		assertFalse(device.getTotpKey().isEmpty());
	}

	@Test
	void registrationWithABadSignatureFails() throws Exception {
		var fields = phone.register(engine.generateRegistrationQR("https://localhost", principal()), "");
		// A signature of 64 zero bytes must make registration throw IllegalStateException.
		var bad = Base64.getEncoder().encodeToString(new byte[64]);
		assertThrows(IllegalStateException.class, () -> register(fields, bad));
	}

	@Test
	void verifyDeviceByEitherKey() throws Exception {
		assertTrue(verify(phone.proof(phone.fingerprint())).isPresent());
		assertTrue(verify(phone.proof(registration.getRsaFingerprint())).isPresent());
		var proof = phone.proof(phone.fingerprint());
		// Timestamp 1 differs from the one the proof signed, so the data differs and no device
		// matches; an unknown fingerprint also matches none.
		assertTrue(engine.verifyDevice(principal(), 1, proof.get("fingerprint"), proof.get("signature")).isEmpty());
		assertTrue(engine.verifyDevice(principal(), 1, "SHA256:none", proof.get("signature")).isEmpty());
	}

	@Test
	void refreshTokenOnlyForAVerifiedDevice() throws Exception {
		var proof = phone.proof(phone.fingerprint());
		engine.refreshToken(principal(), Long.parseLong(proof.get("timestamp")), proof.get("fingerprint"),
				proof.get("signature"), "token2");
		assertEquals("token2", engine.getDeviceStore().getDevice(principal()).get().getFirebaseToken());
		// The same signature with timestamp 1 fails verification, so the token stays as it was.
		assertThrows(Exception.class,
				() -> engine.refreshToken(principal(), 1, proof.get("fingerprint"), proof.get("signature"), "x"));
		// A second Phone registers with a null token; the lookup by token2 must still find the
		// device that getDevice returns, and nothing is found under token1.
		var fields = new HashMap<>(new Phone().register(engine.generateRegistrationQR("https://localhost", principal()), ""));
		fields.put("deviceToken", null);
		register(fields, fields.get("signature"));
		var store = engine.getDeviceStore();
		assertEquals(store.getDevice(principal()), store.getDeviceByFirebaseToken(principal(), "token2"));
		assertTrue(store.getDeviceByFirebaseToken(principal(), "token1").isEmpty());
	}

	@Test
	void deleteDeviceOnlyForAVerifiedDevice() throws Exception {
		var proof = phone.proof(phone.fingerprint());
		// The wrong timestamp throws and deletes nothing; the correct proof then removes the only
		// device.
		assertThrows(IllegalArgumentException.class,
				() -> engine.deleteDevice(principal(), 1, proof.get("fingerprint"), proof.get("signature")));
		engine.deleteDevice(principal(), Long.parseLong(proof.get("timestamp")), proof.get("fingerprint"),
				proof.get("signature"));
		assertTrue(engine.getDeviceStore().getDevices(principal()).isEmpty());
	}

	@Test
	void signPayloadAcceptedByThePhone() throws Exception {
		// The RSA fingerprint selects the legacy key, so the signature must verify against the
		// legacy key over the decoded payload bytes.
		answer(registration.getRsaFingerprint(), true);
		var signature = engine.signPayload(USER, registration.getRsaFingerprint(), "remote", Optional.empty(),
				Optional.empty(), Optional.empty(), Optional.empty(), PAYLOAD);
		assertTrue(engine.getKeyService().verifySignature(engine.getDeviceStore().getDevice(principal()).get()
				.getLegacyKey(), Base64.getDecoder().decode(signature.getSignature()), "sign me".getBytes()));
	}

	@Test
	void signPayloadRejectedTimedOutOrWithoutMatchingKey() throws Exception {
		// Three failures are checked in turn: the phone rejects, nobody answers within 100, and no
		// key matches; each one is checked by its message.
		answer(phone.fingerprint(), false);
		var e = assertThrows(Exception.class, () -> engine.signPayload(USER, phone.fingerprint(), "remote",
				Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), PAYLOAD));
		assertTrue(e.getMessage().contains("rejected"));
		signing.setTimeout(100);
		e = assertThrows(Exception.class, () -> engine.signPayload(USER, phone.fingerprint(), "remote",
				Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), PAYLOAD));
		assertTrue(e.getMessage().contains("timed out"));
		e = assertThrows(Exception.class, () -> engine.signPayload(USER, "SHA256:none", "remote", Optional.empty(),
				Optional.empty(), Optional.empty(), Optional.empty(), PAYLOAD));
		assertTrue(e.getMessage().contains("No keys match"));
	}

	String loginPayload(String user) throws Exception {
		// Writes the layout that parse reads: five strings with an empty fingerprint so every
		// device matches, int flags 0, 4 bytes, the redirect URL and then 16 bytes.
		try (var writer = new ByteArrayWriter()) {
			for (var s : new String[] { user, "", "remote", "Log in?", "Authorize" })
				writer.writeString(s);
			writer.writeInt(0);
			writer.write(new byte[4]);
			writer.writeString("/back/{response}");
			writer.write(new byte[16]);
			return Base64.getUrlEncoder().encodeToString(writer.toByteArray());
		}
	}

	@Test
	void parseALoginPayloadAndSignIt() throws Exception {
		var request = engine.parse(loginPayload(USER));
		assertEquals("remote", request.getRemoteName());
		assertEquals("/back/{response}", request.getRedirectURL());
		assertEquals(1, request.getDevices().size());
		// The payload names no fingerprint, so signing falls back to the first device's modern
		// key; that is why the answer thread waits on phone.fingerprint() and the signature is
		// checked against the modern key.
		answer(phone.fingerprint(), true);
		var signature = engine.signPayload(request, Optional.empty());
		assertTrue(engine.getKeyService().verifySignature(registration.getModernKey(),
				Base64.getDecoder().decode(signature.getSignature()), Base64.getUrlDecoder().decode(loginPayload(USER))));
	}

	@Test
	void parseRefusesAnUnknownUserOrABrokenPayload() throws Exception {
		var e = assertThrows(InvalidCredentialsException.class, () -> engine.parse(loginPayload("nobody-here")));
		// The exception carries the redirect URL and the name that were read before the principal
		// lookup failed.
		assertEquals("/back/{response}", e.getRedirectURL());
		assertEquals("nobody-here", e.getPrincipalName());
		// The short payload runs out before all fields are read, and parse reports that as
		// InvalidCredentialsException too.
		assertThrows(InvalidCredentialsException.class, () -> engine.parse(PAYLOAD));
	}

	@Test
	void getKeysListsModernAndLegacyKeys() throws Exception {
		// The modern key comes first and the legacy key second, each followed by the line
		// separator.
		assertEquals(registration.getModernKey() + System.lineSeparator() + registration.getLegacyKey()
				+ System.lineSeparator(), engine.getKeys(USER));
	}
}
