package com.mivarex.authenticator.server;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

/**
 * A service that can send push notifications for a device.
 * @param <P> principal
 */
public interface PushNotificationService<P extends AuthenticatorPrincipal> {

	/**
	 * Return true if push notifications are generally available for this principal and service.
	 * @param engine engine
	 * @param principal principal
	 * @return available
	 */
	boolean isPushAvailable(AuthenticationEngine<P> engine, P principal);

	/**
	 * Send a push notification to a device.
	 * 
	 * @param engine     engine
	 * @param principal  principal
	 * @param action            action
	 * @param notificationTitle title
	 * @param notificationText  text
	 * @param properties        properties
	 * @param device            device
	 * @param remoteAddress     to show where authentication is taking place
	 * @return sent
	 */
    boolean sendPushNotification(AuthenticationEngine<P> engine, P principal, String action, String notificationTitle, String notificationText, Map<String, String> properties, Device device, Optional<String> remoteAddress) throws NoAccessException,IOException;
}
