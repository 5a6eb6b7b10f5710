/*
 * Delivers push notifications to a device's Firebase token through Firebase Cloud Messaging, with
 * Android and APNs settings on the same message. The Firebase default app must be set up once,
 * through initFirebase or the resource-path constructor, before the no-argument constructor or any
 * send runs. sendPushNotification checks that the principal has devices and that the given device
 * has a token. It then builds one message and waits for Firebase to accept it.
 */
package com.mivarex.authenticator.server.impl;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.AndroidConfig;
import com.google.firebase.messaging.AndroidNotification;
import com.google.firebase.messaging.ApnsConfig;
import com.google.firebase.messaging.Aps;
import com.google.firebase.messaging.ApsAlert;
import com.google.firebase.messaging.FcmOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.Message;
import com.google.firebase.messaging.Notification;
import com.mivarex.authenticator.server.AuthenticationEngine;
import com.mivarex.authenticator.server.AuthenticatorPrincipal;
import com.mivarex.authenticator.server.Device;
import com.mivarex.authenticator.server.NoAccessException;
import com.mivarex.authenticator.server.PushNotificationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class FirebasePushNotificationService<P extends AuthenticatorPrincipal> implements PushNotificationService<P> {

	/**
	 * Shared by all instances; each initFirebase call replaces it.
	 */
	private static FirebaseOptions options;

	/**
	 * Loads service-account credentials from a class-path resource and initialises the default
	 * Firebase app. A second initFirebase call in the same process fails, because Firebase refuses
	 * a second default app.
	 */
	public static void initFirebase(String resourcePath) throws IOException {
		try (InputStream in = FirebasePushNotificationService.class.getClassLoader().getResourceAsStream(resourcePath)) {
			options = FirebaseOptions.builder().setCredentials(GoogleCredentials.fromStream(in)).build();
			FirebaseApp.initializeApp(options);
		}
	}

	public static void initFirebase(InputStream in) throws IOException {
		options = FirebaseOptions.builder().setCredentials(GoogleCredentials.fromStream(in)).build();
		FirebaseApp.initializeApp(options);
	}

	public FirebasePushNotificationService(String resourcePath) throws IOException {
		initFirebase(resourcePath);
	}

	public FirebasePushNotificationService() {
		// Throws IllegalStateException when the default app was not initialised, so a missing
		// setup shows at construction.
		FirebaseApp.getInstance();
	}

	/**
	 * True only when the principal is non-null and has at least one stored device; a store read
	 * error counts as no push.
	 */
	@Override
	public final boolean isPushAvailable(AuthenticationEngine<P> engine, P principal) {
		if (principal == null)
			return false;
		try {
			return !engine.getDeviceStore().getDevices(principal).isEmpty();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Supplies extra location text placed after the remote address; this class adds none, and a
	 * subclass may override it to add some.
	 */
	public String buildLocationText(AuthenticationEngine<P> engine, P principal, String action,
			Map<String, String> properties, Device device, Optional<String> remoteAddr) throws IOException {
		return null;
	}

	@Override
	public final boolean sendPushNotification(AuthenticationEngine<P> engine, P principal, String action,
			String notificationTitle, String notificationText, Map<String, String> properties, Device device, Optional<String> remoteAddress)
			throws NoAccessException, IOException {

		if (!isPushAvailable(engine, principal))
			return false;

		// A device with a null or empty token can't be addressed, so the call returns false
		// without an error.
		if (device.getFirebaseToken() == null || device.getFirebaseToken().length() == 0)
			return false;

		Message message = null;
		StringBuilder location = new StringBuilder();
		// With no remote address, the location reads "Unknown" followed by CRLF, plus any text
		// from buildLocationText.
		location.append(remoteAddress.orElse("Unknown"));
		location.append("\r\n");
		String locationText = buildLocationText(engine, principal, action, properties, device, remoteAddress);
		if (locationText != null)
			location.append(locationText);
		if (Objects.isNull(properties))
			properties = new HashMap<>();
		// A fresh id for this message alone, separate from any id the caller put in properties.
		String uuid = UUID.randomUUID().toString();

		message = Message.builder()
				.setNotification(
						Notification.builder().setBody(notificationText).setImage("mivarex").setTitle(notificationTitle).build())
				.putData("action", action)
				.putAllData(properties)
				.putData("uuid", uuid)
				.putData("principalName", principal.getName())
				.putData("ipAddress", remoteAddress.orElse(""))
				.putData("location", location.toString())
				.putData("notificationText", notificationText)
				.setFcmOptions(FcmOptions.builder().setAnalyticsLabel(action).build())
				.setAndroidConfig(AndroidConfig.builder().setPriority(AndroidConfig.Priority.HIGH).setNotification(
						AndroidNotification.builder().setTitle(notificationTitle).setBody(notificationText).setImage("mivarex").setSound("default").build())
						.build())
				.setApnsConfig(ApnsConfig.builder().putHeader("apns-priority", "10")
						.setAps(Aps.builder().setContentAvailable(true).setSound("default")
								.setAlert(
										ApsAlert.builder().setTitle(notificationTitle).setBody(notificationText).build())
								.putCustomData("action", action)
								.putCustomData("uuid", uuid)
								.putCustomData("principalName", principal.getName())
								.putCustomData("ipAddress", remoteAddress.orElse(""))
								.putCustomData("location", location.toString())
								.putAllCustomData(new HashMap<>(properties)).build())
						.build())
				.setToken(device.getFirebaseToken()).build();

		try {
			// Blocks until Firebase accepts or refuses the message; both interruption and send
			// failure surface as IOException.
			FirebaseMessaging.getInstance().sendAsync(message).get();
			return true;
		} catch (InterruptedException | ExecutionException e) {
			throw new IOException("Failed to send notification message.", e);
		}
	}
}
