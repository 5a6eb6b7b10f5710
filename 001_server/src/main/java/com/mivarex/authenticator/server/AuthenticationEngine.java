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
	 * Returns the keys of the named principal's devices as a single string.
	 */
	String getKeys(String principalName) throws IOException;

	/**
	 * Every optional value may be empty; the payload is signed by the device key with the given
	 * fingerprint.
	 */
	Signature signPayload(String principalName, String fingerprint, String remoteName, Optional<String> remoteAddress, Optional<String> title, Optional<String> text,
			Optional<Integer> flags, String payload) throws IOException;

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
	 * The uuid identifies a pending request; accept passes back the device's response, while
	 * reject passes a numeric reason.
	 */
	void accept(String uuid, String signature);

	void reject(String uuid, int reason);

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
	 * @param principal         principal
	 * @param deviceToken       push token of the device
	 * @param deviceInformation name of device
	 * @param registrationKey   the device's registration public key
	 * @param publicKey         the device's signing public key
	 * @param signature         the device's signature of the shared secret
	 * @return result
	 * @throws NoAccessException
	 * @throws IOException
	 *
	 */
	Registration registerAuthenticator(P principal, String deviceToken, String deviceInformation,
			String registrationKey, String publicKey, String signature)
			throws IOException, NoAccessException;

	byte[] generateRegistrationQR(String remoteName, P principal)
			throws IOException;

	/**
	 * The signature of the principal's UUID and the timestamp is checked with the device key that
	 * has the fingerprint; empty means no device matched.
	 */
	Optional<Device> verifyDevice(P principal, long timestamp, String fingerprint,
			String signature) throws IOException;

	void refreshToken(P principal, long timestamp, String fingerprint,
			String signature, String token) throws IOException ;

	void deleteDevice(P principal, long timestamp, String fingerprint,
			String signature) throws IllegalArgumentException, IOException ;
}
