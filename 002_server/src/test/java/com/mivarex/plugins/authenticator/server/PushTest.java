/*
 * Checks push notifications through the host's push server bean, which records each message it is
 * sent. The first test runs a complete signing and then inspects the message sent to the device's
 * token. The second calls the push service directly and expects no message when there is no
 * device, or when the device has an empty token.
 */
package com.mivarex.plugins.authenticator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.jadaptive.api.user.UserService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import standin.fcm.PushServer;

class PushTest extends HostTestBase {

	@Test
	void aPushReachesTheStandInDuringASigningThatCompletes() throws Exception {
		var phone = registeredPhone("heidi@example.com", "token-heidi");
		var signing = signPayload(phone, "heidi@example.com", phone.fingerprint());
		// The phone answers first, waiting up to 10000 for the request, and only then is the
		// background signing joined.
		assertEquals(true, phone.answer(true, 10000).get("success"));
		assertEquals(true, signing.get().get("success"));

		// Messages are picked by token because the host and its push server are shared with other
		// tests.
		var message = host.getBean(PushServer.class).getMessages().stream()
				.filter(m -> "token-heidi".equals(m.get("token"))).findFirst().get();
		var notification = (Map<?, ?>) message.get("notification");
		assertEquals("Login from remote", notification.get("title"));
		assertEquals("heidi@example.com wants to login from the remote application remote?", notification.get("body"));
		var data = (Map<?, ?>) message.get("data");
		assertEquals("sign", data.get("action"));
		assertEquals(phone.fingerprint(), data.get("fingerprint"));
		assertEquals(PAYLOAD, data.get("payload"));
		// Flags arrive as the string "0", the default when none is given.
		assertEquals("0", data.get("flags"));
		assertNotNull(data.get("sign-uuid"));
	}

	@Test
	void noPushWithoutADeviceOrWithoutAToken() throws Exception {
		var service = host.getBean(MivaRexAuthenticatorService.class);
		var engine = service.getEngine();
		var push = engine.getPushNotificationService().get();
		// The message count before both calls; it must not grow.
		var sent = host.getBean(PushServer.class).getMessages().size();
		var user = service.createUser(host.getBean(UserService.class).getUser("ivan@example.com"));
		assertFalse(push.sendPushNotification(engine, user, "sign", "title", "text", new HashMap<>(), null, Optional.empty()));

		registeredPhone("ivan@example.com");
		var device = engine.getDeviceStore().getDevice(user).get();
		assertFalse(push.sendPushNotification(engine, user, "sign", "title", "text", new HashMap<>(), device, Optional.empty()));
		assertEquals(sent, host.getBean(PushServer.class).getMessages().size());
	}
}
