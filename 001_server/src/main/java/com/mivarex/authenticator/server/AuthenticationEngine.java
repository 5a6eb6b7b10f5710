package com.mivarex.authenticator.server;

import java.io.IOException;
import java.util.Optional;

/**
 * The authentication engine, giving access to the stores and services it is
 * built from.
 * 
 * @param <P> principal type
 */
public interface AuthenticationEngine<P extends AuthenticatorPrincipal> {
	/**
	 * Returns the keys held for the named remote as a single string.
	 */
	String getKeys(String remoteName) throws IOException;

	/**
	 * Every optional value may be empty; the hash is supplied by the caller already computed.
	 */
	Signature signPayload(String remoteName, String publicKey, String promptText, Optional<String> email, Optional<String> otp, Optional<String> fingerprint,
			Optional<Integer> signatureType, String computedHash) throws IOException;

	/**
	 * Signs a request previously produced by parse, optionally for one device fingerprint.
	 */
	Signature signPayload(SigningRequest signingRequest, Optional<String> fingerprint)
			throws IOException;

	/**
	 * Throws when the payload does not yield a valid request; the exception carries the redirect
	 * URL, principal name and remote name.
	 */
	SigningRequest parse(String payload) throws InvalidCredentialsException;

	/**
	 * The handle identifies a pending request; accept passes back the payload, while reject passes
	 * a numeric code.
	 */
	void accept(String handle, String payload);

	void reject(String handle, int code);

	DeviceStore<P> getDeviceStore();

	/**
	 * Empty when the builder was given no push notification service.
	 */
	Optional<PushNotificationService<P>> getPushNotificationService();

	KeyService<P> getKeyService();

	PrincipalStore<P> getPrinicpalStore();

	SigningService<P> getSigningService();

	CredentialStore<P> getCredentialStore();

	Logger getLogger();

	/**
	 * Register authenticator.
	 * 
	 * @param principal     principal
	 * @param remoteName    remote name
	 * @param principalName principal name
	 * @param username      username
	 * @param password      password
	 * @param deviceName    name of device
	 * @return result
	 * @throws NoAccessException
	 * @throws IOException
	 *
	 */
	Registration registerAuthenticator(P principal, String remoteName, String principalName,
			String username, String password, String deviceName)
			throws IOException, NoAccessException;

	byte[] generateRegistrationQR(String remoteName, P principal)
			throws IOException;

	/**
	 * The scheme chooses how usernameOrUUID and the password are checked; empty means no device
	 * matched.
	 */
	Optional<Device> verifyDevice(P principal, long scheme, String usernameOrUUID,
			String password) throws IOException;

	void refreshToken(P principal, long postId, String parameter0,
			String parameter1, String parameter2) throws IOException ;

	void deleteDevice(P principal, long id, String username,
			String fingerprint) throws IllegalArgumentException, IOException ;
}
