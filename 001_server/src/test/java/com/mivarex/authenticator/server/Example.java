/*
 * Runs the library once in-process. It builds an in-memory engine, registers a Phone from a
 * registration QR for the user running the JVM, proves the device with a signature, and then signs
 * a payload. The signing step needs a second thread, which polls the shared pendingRequests map
 * every 50 ms until signPayload has posted a request under the phone's fingerprint. That thread
 * then approves the request and passes the answer to engine.accept, letting signPayload return.
 */
package com.mivarex.authenticator.server;

import com.mivarex.authenticator.server.impl.DefaultSigningService;

import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import standin.phone.Phone;

/**
 * The library at work: the user running this registers the stand-in phone, which then proves itself
 * and signs a payload.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Map<String, String> pendingRequests = new ConcurrentHashMap<>();
		var engine = AuthenticationEngineBuilder.newLocalInMemoryAuthenticationEngineBuilder()
				.withSigningService(new DefaultSigningService<>(pendingRequests)).build();
		// get() throws if the principal store has no entry for the JVM's user.name.
		var principal = engine.getPrinicpalStore().get(System.getProperty("user.name")).get();

		var phone = new Phone();
		var fields = phone.register(engine.generateRegistrationQR("https://localhost", principal), "");
		var registration = engine.registerAuthenticator(principal, fields.get("deviceToken"),
				fields.get("deviceInformation"), fields.get("registrationKey"), fields.get("publicKey"),
				fields.get("signature"));
		phone.registered(registration);
		System.out.printf("Registration: user %s, uuid %s, key %s, legacy key %s%n", registration.getUsername(),
				registration.getUuid(), registration.getFingerprint(), registration.getRsaFingerprint());

		// The proof uses the modern key's fingerprint; verifyDevice returns empty if the proof
		// does not check out.
		var proof = phone.proof(phone.fingerprint());
		var device = engine.verifyDevice(principal, Long.parseLong(proof.get("timestamp")), proof.get("fingerprint"),
				proof.get("signature"));
		System.out.println("Verified device: " + device.map(Device::getName).orElse("none"));

		var phoneThread = new Thread(() -> {
			try {
				String request;
				while ((request = pendingRequests.get(phone.fingerprint())) == null)
					Thread.sleep(50);
				var answer = phone.approve(request);
				engine.accept(answer.get("uuid"), answer.get("signature"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		phoneThread.start();
		var signature = engine.signPayload(principal.getName(), phone.fingerprint(), "Example", Optional.empty(),
				Optional.empty(), Optional.empty(), Optional.empty(),
				Base64.getUrlEncoder().encodeToString("Hello, phone".getBytes()));
		System.out.println("Signature: " + signature.getSignature());
		System.out.print("Keys:" + System.lineSeparator() + engine.getKeys(principal.getName()));
	}
}
