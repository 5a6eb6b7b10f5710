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
	 * @param text       text
	 * @param handle     handle
	 * @param remoteName to show where authentication is taking place
	 * @param parameters parameters
	 * @param device     device
	 * @param request    request
	 * @return sent
	 */
    boolean sendPushNotification(AuthenticationEngine<P> engine, P principal, String text, String handle, String remoteName, Map<String, String> parameters, Device device, Optional<String> request) throws NoAccessException,IOException;
}
