/*
 * Drives registration through the running host the way a browser and a phone would, plus checks on
 * startup and on the credential store. A user without a device is redirected from login to the
 * authenticator page and on to the registration page, whose QR image address yields the bytes a
 * phone scans. peek reports false before the phone posts /register and true afterwards.
 * Registration naming an unknown principal must fail. Concurrent first reads of the global private
 * key must all return one key, which parses with the stored passphrase.
 */
package com.mivarex.plugins.authenticator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivarex.plugins.authenticator.server.impl.MivaRexCredentialStore;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.common.util.ByteArrayReader;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;

import standin.host.HostAuthentication;
import standin.host.HostServices;
import standin.phone.Phone;

class RegistrationTest extends HostTestBase {

	@Test
	void startupBuildsTheEngineAndRegistersThePage() {
		var engine = host.getBean(MivaRexAuthenticatorService.class).getEngine();
		assertTrue(engine.getPushNotificationService().isPresent());
		assertEquals(MivaRexAuthenticatorPage.class, host.getBean(HostAuthentication.class).getAuthenticationPage());
	}

	@Test
	void aNewUserRegistersAPhoneFromTheRegistrationPage() throws Exception {
		assertEquals("/app/ui/mivarex-authenticator", redirect("/app/ui/login?username=alice@example.com"));
		assertEquals("/app/ui/mivarex-registration", redirect("/app/ui/mivarex-authenticator"));
		var qrAddress = Jsoup.parse(get("/app/ui/mivarex-registration").body()).selectFirst("img#qr").attr("src");
		assertEquals("/app/api/authenticator/qr/registration", qrAddress);
		// No device yet, so peek answers with success false.
		assertTrue(get("/app/api/authenticator/peek").body().contains("\"success\":false"));

		var qr = qr(qrAddress);
		try (var reader = new ByteArrayReader(qr)) {
			// The remote name in the QR is the host's own base URL.
			assertEquals(base, reader.readString());
			assertEquals("alice@example.com", reader.readString());
			assertEquals(32, reader.readBinaryString().length);
		}
		var phone = new Phone();
		phone.registered(phone.post("/register", phone.register(qr, "")));

		assertTrue(get("/app/api/authenticator/peek").body().contains("\"success\":true"));
		var service = host.getBean(MivaRexAuthenticatorService.class);
		var user = service.getEngine().getPrinicpalStore().get("alice@example.com").get();
		assertEquals("Stand-in phone", service.getEngine().getDeviceStore().getDevice(user).get().getName());
	}

	@Test
	void registerForAnUnknownPrincipalFails() throws Exception {
		get("/app/ui/login?username=bob@example.com");
		var phone = new Phone();
		var fields = new HashMap<>(phone.register(qr("/app/api/authenticator/qr/registration"), ""));
		// The fields now name a principal the host does not know, which /register must refuse.
		fields.put("principalId", "nobody@example.com");
		assertThrows(IOException.class, () -> phone.post("/register", fields));
	}

	@Test
	void concurrentFirstUsesShareOneGlobalKey() throws Exception {
		// A fresh store rather than the host's, so this test's calls are its first uses; its
		// propertyService is set by reflection.
		var store = host.getAutowireCapableBeanFactory().createBean(MivaRexCredentialStore.class);
		var field = MivaRexCredentialStore.class.getDeclaredField("propertyService");
		field.setAccessible(true);
		field.set(store, new HostServices());
		Callable<String> firstUse = () -> store.getGlobalPrivateKey(null);
		var pool = Executors.newFixedThreadPool(4);
		var keys = new HashSet<String>();
		for (var key : pool.invokeAll(Collections.nCopies(4, firstUse)))
			keys.add(key.get());
		pool.shutdown();
		// Four simultaneous first uses must yield one key, not one per thread.
		assertEquals(1, keys.size());
		// The key must also parse and open with the store's passphrase.
		SshPrivateKeyFileFactory.parse(keys.iterator().next().getBytes()).toKeyPair(store.getGlobalPrivateKeyPassphrase(null));
	}
}
