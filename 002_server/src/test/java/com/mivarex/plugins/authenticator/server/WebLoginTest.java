/*
 * Drives the browser login across the authenticator pages and parses them with jsoup. requestPage
 * follows the UI page to the sign API and back, then reads the payload, device choices, username
 * and redirect address. Tests answer the payload with a registered phone's response and put it in
 * place of {response} in #redirectURL. A session opens only for a signature over the shown
 * payload. Other cases cover two devices to choose from and a hand-built request for an unknown
 * user.
 */
package com.mivarex.plugins.authenticator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;

import java.util.Base64;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

class WebLoginTest extends HostTestBase {

	/**
	 * Opens the authenticator page, which makes a request to sign, has the controller parse it and
	 * comes back to show it.
	 */
	Document requestPage() throws Exception {
		// The UI page redirects to the sign API with the request in the path, and following that
		// redirects back.
		var sign = redirect("/app/ui/mivarex-authenticator");
		assertTrue(sign.startsWith("/app/api/authenticator/sign/"));
		assertEquals("/app/ui/mivarex-authenticator", redirect(sign));
		return Jsoup.parse(get("/app/ui/mivarex-authenticator").body());
	}

	@Test
	void theWholeLoginEndsSignedIn() throws Exception {
		var phone = registeredPhone("erin@example.com");
		// Before any login, the user QR endpoint answers 403.
		assertEquals(403, get("/app/api/authenticator/qr/user").statusCode());
		var page = requestPage();
		assertEquals(phone.fingerprint(), page.selectFirst("#fingerprint option").val());
		assertEquals("erin@example.com", page.selectFirst("#username").val());

		var response = phone.response(page.selectFirst("#payload").val(), phone.fingerprint(), 0);
		var complete = redirect(page.selectFirst("#redirectURL").val().replace("{response}", response));
		assertEquals("/app/ui/signed-in", redirect(complete));
		assertTrue(get("/app/ui/signed-in").body().contains("Signed in as erin@example.com"));

		// The registration page's QR image comes from qr/user. Its bytes hold a skipped first
		// string, then the username.
		var registration = Jsoup.parse(get("/app/ui/mivarex-registration").body());
		assertEquals("/app/api/authenticator/qr/user", registration.selectFirst("#qr").attr("src"));
		try (var reader = new ByteArrayReader(qr("/app/api/authenticator/qr/user"))) {
			reader.readString();
			assertEquals("erin@example.com", reader.readString());
		}
		get("/app/ui/login?username=bob@example.com");
		// After the login page restarts with another username, the same completion address sends
		// back to the authenticator page instead of signing in.
		assertEquals("/app/ui/mivarex-authenticator", redirect(complete));
	}

	@Test
	void noSignatureOrOneOverOtherBytesOpensNoSession() throws Exception {
		var phone = registeredPhone("frank@example.com");
		var page = requestPage();
		// Completing without a response returns to the authenticator page.
		assertEquals("/app/ui/mivarex-authenticator", redirect("/app/ui/mivarex-authenticator-complete"));
		assertEquals(403, get("/app/api/authenticator/qr/user").statusCode());
		// A signature made over the bytes of "other" instead of the payload gives "Invalid
		// signature" and no session.
		var other = phone.response(Base64.getUrlEncoder().encodeToString("other".getBytes()), phone.fingerprint(), 0);
		var result = get(page.selectFirst("#redirectURL").val().replace("{response}", other));
		assertTrue(result.body().contains("Invalid signature"));
		assertEquals(403, get("/app/api/authenticator/qr/user").statusCode());
	}

	@Test
	void twoPhonesAreOfferedToChooseFrom() throws Exception {
		registeredPhone("grace@example.com");
		registeredPhone("grace@example.com");
		var page = requestPage();
		// Two phones for one user give two options, instructions starting "Choose", and a
		// select-device page that serves 200.
		assertEquals(2, page.select("#fingerprint option").size());
		assertTrue(page.selectFirst("#deviceInstructions").text().startsWith("Choose"));
		assertEquals(200, get("/app/ui/mivarex-select-device").statusCode());
	}

	@Test
	void aRequestForAnUnknownUserEndsOnTheErrorPage() throws Exception {
		// Builds a request in ByteArrayWriter's format: five strings with the username first, an
		// int, four zero bytes, the return address, then sixteen zero bytes. It goes
		// base64url-encoded into the sign path.
		try (var writer = new ByteArrayWriter()) {
			for (var text : new String[] { "nobody@example.com", "", "remote", "text", "Authorize" })
				writer.writeString(text);
			writer.writeInt(0);
			writer.write(new byte[4]);
			writer.writeString("/back/{response}");
			writer.write(new byte[16]);
			var request = Base64.getUrlEncoder().encodeToString(writer.toByteArray());
			// An unknown user ends on the error page.
			assertTrue(get("/app/api/authenticator/sign/" + request).body().contains("<h1>Error</h1>"));
		}
	}
}
