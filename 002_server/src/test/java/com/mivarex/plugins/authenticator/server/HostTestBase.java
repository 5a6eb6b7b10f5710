/*
 * Shared base for the plugin's HTTP tests. It boots the host application once per JVM on a random
 * port and gives each test instance its own HttpClient with a cookie store, so a login made
 * through get() holds for that instance's later requests. The helpers log a user in, fetch and
 * decode the registration QR, register a Phone from it, and run a signing call on another thread.
 */
package com.mivarex.plugins.authenticator.server;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import standin.host.StandInHost;
import standin.phone.Phone;

/**
 * The stand-in host with the plugin loaded, once for all tests, and a browser with its own cookies.
 */
abstract class HostTestBase {

	static final String PAYLOAD = Base64.getUrlEncoder().encodeToString("remote login".getBytes());

	static ConfigurableApplicationContext host;
	static String base;

	HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/**
	 * Synchronized with a null check so that test classes share one running host; port 0 picks a
	 * free port, which is read back from local.server.port.
	 */
	@BeforeAll
	static synchronized void startHost() {
		if (host == null) {
			host = SpringApplication.run(StandInHost.class, "--server.port=0");
			base = "http://localhost:" + host.getEnvironment().getProperty("local.server.port");
		}
	}

	HttpResponse<String> get(String path) throws Exception {
		return browser.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	String redirect(String path) throws Exception {
		// The client does not follow redirects by default, so the Location header stays visible;
		// the base is stripped so tests compare plain paths, and a response without a redirect
		// gives an empty string.
		return get(path).headers().firstValue("Location").orElse("").replace(base, "");
	}

	byte[] qr(String path) throws Exception {
		var png = browser.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		return Phone.readQR(new ByteArrayInputStream(png.body()));
	}

	/**
	 * Signs the user in by name and registers a new phone, with the push token, from the QR.
	 */
	Phone registeredPhone(String user, String token) throws Exception {
		get("/app/ui/login?username=" + user);
		var phone = new Phone();
		// The QR request runs in the logged-in session, so the phone registers for that user.
		phone.registered(phone.post("/register", phone.register(qr("/app/api/authenticator/qr/registration"), token)));
		return phone;
	}

	Phone registeredPhone(String user) throws Exception {
		return registeredPhone(user, "");
	}

	/**
	 * A remote application's /signPayload, waiting for the phone's answer in the background.
	 */
	CompletableFuture<Map<?, ?>> signPayload(Phone phone, String user, String fingerprint) {
		// Runs on another thread so the test thread stays free to answer on the phone before
		// joining the result.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return phone.post("/signPayload", Map.of("username", user, "fingerprint", fingerprint,
						"remoteName", "remote", "payload", PAYLOAD));
			} catch (Exception e) {
				// Checked exceptions are wrapped so that the future completes exceptionally.
				throw new IllegalStateException(e);
			}
		});
	}
}
