package com.mivarex.plugins.authenticator.server;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import standin.host.StandInHost;
import standin.phone.Phone;

/**
 * The stand-in host with the plugin loaded, once for all tests, and a browser with its own cookies.
 */
abstract class HostTestBase {

	static ConfigurableApplicationContext host;
	static String base;

	HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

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
		return get(path).headers().firstValue("Location").orElse("").replace(base, "");
	}

	byte[] qr(String path) throws Exception {
		var png = browser.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		return Phone.readQR(new ByteArrayInputStream(png.body()));
	}

	/**
	 * Signs the user in by name and registers a new phone from the registration QR.
	 */
	Phone registeredPhone(String user) throws Exception {
		get("/app/ui/login?username=" + user);
		var phone = new Phone();
		phone.registered(phone.post("/register", phone.register(qr("/app/api/authenticator/qr/registration"), "")));
		return phone;
	}
}
