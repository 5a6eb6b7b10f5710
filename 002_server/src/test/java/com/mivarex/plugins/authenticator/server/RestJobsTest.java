/*
 * Tests the authenticator's REST endpoints the way a phone calls them: collecting a pending sign
 * request, accepting or rejecting it, refreshing the push token, deleting the device and posting a
 * signature directly. Most tests register a phone, start a signing job with signPayload and then
 * drive it through phone.post. A good proof comes from phone.proof over the phone's fingerprint,
 * and badProof spoils one so the server has to refuse it.
 */
package com.mivarex.plugins.authenticator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jadaptive.api.cache.CacheService;
import com.mivarex.plugins.authenticator.server.impl.AuthenticatorResponse;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.phone.Phone;

class RestJobsTest extends HostTestBase {

	/**
	 * Copies a good proof into a HashMap and replaces only its timestamp with "1", so any refusal
	 * comes from the timestamp.
	 */
	Map<String, String> badProof(Phone phone) throws Exception {
		var proof = new HashMap<>(phone.proof(phone.fingerprint()));
		proof.put("timestamp", "1");
		return proof;
	}

	@Test
	void thePhoneCollectsARequestOnceAndAcceptsIt() throws Exception {
		var phone = registeredPhone("bob@example.com");
		var signing = signPayload(phone, "bob@example.com", phone.fingerprint());
		Map<?, ?> collected;
		// The signing job runs alongside, so the request may not be pending yet. This polls until
		// one is collected or signing ends, and each pass checks that a bad proof is refused.
		do {
			assertEquals(false, phone.post("/request", badProof(phone)).get("success"));
			collected = phone.post("/request", phone.proof(phone.fingerprint()));
		} while (!Boolean.TRUE.equals(collected.get("success")) && !signing.isDone());
		assertEquals("sign", collected.get("action"));
		// A second collect with a good proof fails, so a request is handed out once.
		assertEquals(false, phone.post("/request", phone.proof(phone.fingerprint())).get("success"));

		// The phone signs the collected message, and the finished job then reports that signature
		// as its "response".
		var answer = phone.approve((String) collected.get("message"));
		phone.post("/acceptSignature", answer);
		var signed = signing.get();
		assertEquals(true, signed.get("success"));
		assertEquals(answer.get("signature"), signed.get("response"));
		assertTrue(((String) signed.get("signature")).length() > 80);
	}

	@Test
	void aRejectedRequestOrAnUnknownKeyFails() throws Exception {
		var phone = registeredPhone("dave@example.com");
		var signing = signPayload(phone, "dave@example.com", phone.getKeys().getProperty("rsaFingerprint"));
		// The phone rejects, and the waiting job ends with a message containing "rejected".
		assertEquals(true, phone.answer(false, 10000).get("success"));
		assertTrue(((String) signing.get().get("message")).contains("rejected"));
		// An unknown fingerprint fails with "No keys match".
		var unknown = signPayload(phone, "dave@example.com", "SHA256:none").get();
		assertEquals(false, unknown.get("success"));
		assertTrue(((String) unknown.get("message")).contains("No keys match"));
	}

	@Test
	void refreshTokenThenDeleteWithAGoodProofOnly() throws Exception {
		var phone = registeredPhone("carol@example.com");
		var refresh = new HashMap<>(phone.proof(phone.fingerprint()));
		refresh.put("token", "token2");
		assertEquals(true, phone.post("/refreshToken", refresh).get("success"));
		// Reads the stored device back through the service's engine to confirm the new token.
		var engine = host.getBean(MivaRexAuthenticatorService.class).getEngine();
		var user = engine.getPrinicpalStore().get("carol@example.com").get();
		assertEquals("token2", engine.getDeviceStore().getDevice(user).get().getFirebaseToken());

		// Delete with a bad proof answers "Unverified", and only a good proof deletes.
		assertEquals("Unverified", phone.post("/delete", badProof(phone)).get("message"));
		assertEquals(true, phone.post("/delete", phone.proof(phone.fingerprint())).get("success"));
		assertTrue(get("/app/api/authenticator/peek").body().contains("\"success\":false"));
	}

	@Test
	void signKeepsTheResponseAndLoginIsRefused() throws Exception {
		// This phone is unregistered and only points at the server. Its signature for "request1"
		// is kept in the "mivarexAuthenticatorSign" cache.
		var phone = new Phone();
		phone.getKeys().setProperty("server", base);
		assertEquals(true, phone.post("/sign", Map.of("signature", "c2ln", "uuid", "request1")).get("success"));
		var kept = host.getBean(CacheService.class).getCacheOrCreate("mivarexAuthenticatorSign", String.class,
				AuthenticatorResponse.class).get("request1");
		assertEquals("c2ln", kept.getSignature());
		// Login with made-up values is refused with 403.
		assertEquals(403, get("/app/api/authenticator/login?fingerprint=f&signature=s&uuid=u&url=x&timestamp=1")
				.statusCode());
	}
}
