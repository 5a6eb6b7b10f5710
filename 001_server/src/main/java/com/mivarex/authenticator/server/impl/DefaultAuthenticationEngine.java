/*
 * Runs the authentication engine by handing every job to the stores and services it receives.
 * principalStore resolves names, deviceStore holds each principal's devices and keys, keyService
 * computes fingerprints and checks signatures, and credentialStore keeps the registration and
 * global keys. Registration takes two calls: generateRegistrationQR stores a fresh registration
 * private key, and registerAuthenticator later reads it back to derive the shared secret. Signing
 * starts either from explicit arguments or from a SigningRequest built by parse, and both paths
 * meet in sign, which decodes the phone's answer. A device proof checked by verifyDevice gates
 * both refreshToken and deleteDevice.
 */
package com.mivarex.authenticator.server.impl;

import com.mivarex.authenticator.server.AuthenticationEngine;
import com.mivarex.authenticator.server.AuthenticatorPrincipal;
import com.mivarex.authenticator.server.CredentialStore;
import com.mivarex.authenticator.server.Device;
import com.mivarex.authenticator.server.DeviceStore;
import com.mivarex.authenticator.server.InvalidCredentialsException;
import com.mivarex.authenticator.server.KeyService;
import com.mivarex.authenticator.server.Logger;
import com.mivarex.authenticator.server.NoAccessException;
import com.mivarex.authenticator.server.PrincipalStore;
import com.mivarex.authenticator.server.PushNotificationService;
import com.mivarex.authenticator.server.Registration;
import com.mivarex.authenticator.server.Signature;
import com.mivarex.authenticator.server.SigningRequest;
import com.mivarex.authenticator.server.SigningService;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The engine that {@link com.mivarex.authenticator.server.AuthenticationEngineBuilder} builds. Every
 * job is done through the stores and services it is built with.
 */
public class DefaultAuthenticationEngine<P extends AuthenticatorPrincipal> implements AuthenticationEngine<P> {

	private final DeviceStore<P> deviceStore;
	private final PrincipalStore<P> principalStore;
	private final SigningService<P> signingService;
	private final KeyService<P> keyService;
	private final CredentialStore<P> credentialStore;
	/**
	 * Only handed out by getPushNotificationService; no method here sends pushes itself.
	 */
	private final Optional<PushNotificationService<P>> pushNotificationService;
	private final Logger logger;

	public DefaultAuthenticationEngine(DeviceStore<P> deviceStore, PrincipalStore<P> principalStore,
			SigningService<P> signingService, KeyService<P> keyService, CredentialStore<P> credentialStore,
			Optional<PushNotificationService<P>> pushNotificationService, Logger logger) {
		this.deviceStore = deviceStore;
		this.principalStore = principalStore;
		this.signingService = signingService;
		this.keyService = keyService;
		this.credentialStore = credentialStore;
		this.pushNotificationService = pushNotificationService;
		this.logger = logger;
	}

	@Override
	public String getKeys(String principalName) throws IOException {
		// Each key of each device is followed by a line separator, so a principal with no devices
		// gives an empty string; an unknown name throws an IOException from principal().
		var keys = new StringBuilder();
		for (var device : deviceStore.getDevices(principal(principalName))) {
			for (var key : keysOf(device))
				keys.append(key).append(System.lineSeparator());
		}
		return keys.toString();
	}

	@Override
	public Signature signPayload(String principalName, String fingerprint, String remoteName,
			Optional<String> remoteAddress, Optional<String> title, Optional<String> text, Optional<Integer> flags,
			String payload) throws IOException {
		// Title and text fall back to remoteName when absent or empty, so title Optional.of("")
		// becomes remoteName; the authorize text is fixed to "Authorize" and flags default to 0.
		return sign(principal(principalName), fingerprint, title.filter(t -> !t.isEmpty()).orElse(remoteName),
				text.filter(t -> !t.isEmpty()).orElse(remoteName), "Authorize", payload, flags.orElse(0), remoteAddress);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Signature signPayload(SigningRequest signingRequest, Optional<String> fingerprint) throws IOException {
		// The fingerprint comes from the argument first, then from the request's own fingerprint
		// if non-empty, then from the first device's modern key, so a request parsed with an empty
		// fingerprint signs with its first device's modern key.
		var fp = fingerprint.or(() -> Optional.ofNullable(signingRequest.getFingerprint()).filter(f -> !f.isEmpty()))
				.orElseGet(() -> keyService.getFingerprint(signingRequest.getDevices().get(0).getModernKey()));
		// The principal is cast back to P unchecked, and this path passes no remote address.
		return sign((P) signingRequest.getPrincipal(), fp, signingRequest.getRemoteName(), signingRequest.getText(),
				signingRequest.getAuthorizeText(), signingRequest.getEncodedPayload(), signingRequest.getFlags(),
				Optional.empty());
	}

	private Signature sign(P principal, String fingerprint, String title, String text, String authorizeText,
			String payload, int flags, Optional<String> remoteAddress) throws IOException {
		String response;
		// A NoAccessException is rethrown as an IOException with the same message, so its Reason
		// can only be reached through the cause.
		try {
			response = signingService.pushSignRequest(this, principal, fingerprint, title, text, authorizeText, payload,
					flags, remoteAddress);
		} catch (NoAccessException e) {
			throw new IOException(e.getMessage(), e);
		}
		// The response is URL-safe Base64 of a success boolean followed either by an error message
		// or by two strings and an int, which are skipped, and then the signature bytes.
		try (var reader = new ByteArrayReader(Base64.getUrlDecoder().decode(response))) {
			if (!reader.readBoolean())
				throw new IOException(reader.readString());
			reader.readString();
			reader.readString();
			reader.readInt();
			var signature = reader.readBinaryString();
			logger.info(String.format("Payload signed by %s with %s", principal.getName(), fingerprint));
			// The signature is re-encoded with the standard rather than the URL-safe alphabet, and
			// the raw response is kept with it.
			return new Signature(Base64.getEncoder().encodeToString(signature), response);
		}
	}

	@Override
	public SigningRequest parse(String payload) throws InvalidCredentialsException {
		// Declared outside the try so the catch can put whatever was read before a failure into
		// the exception; fields not yet read stay null.
		String principalName = null;
		String remoteName = null;
		String redirectURL = null;
		var request = new DefaultSigningRequest();
		// Fields are read in this order: principal name, fingerprint, remote name, text, authorize
		// text, int flags, 4 skipped bytes, redirect URL and 16 skipped bytes; malformed Base64
		// throws IllegalArgumentException here, which the RuntimeException catch below handles.
		try (var reader = new ByteArrayReader(Base64.getUrlDecoder().decode(payload))) {
			principalName = reader.readString();
			request.setFingerprint(reader.readString());
			remoteName = reader.readString();
			request.setText(reader.readString());
			request.setAuthorizeText(reader.readString());
			request.setFlags((int) reader.readInt());
			reader.readFully(new byte[4]);
			redirectURL = reader.readString();
			reader.readFully(new byte[16]);

			var principal = principalStore.get(principalName);
			if (principal.isEmpty())
				throw new InvalidCredentialsException(redirectURL, principalName, remoteName, "No such principal.");
			var devices = new ArrayList<Device>();
			for (var device : deviceStore.getDevices(principal.get())) {
				// An empty fingerprint keeps every device of the principal; otherwise only devices
				// whose modern key has that fingerprint are kept.
				if (request.getFingerprint().isEmpty()
						|| keyService.getFingerprint(device.getModernKey()).equals(request.getFingerprint()))
					devices.add(device);
			}
			if (devices.isEmpty())
				throw new InvalidCredentialsException(redirectURL, principalName, remoteName, "No device.");
			request.setPrincipal(principal.get());
			request.setDevices(devices);
			request.setRemoteName(remoteName);
			request.setRedirectURL(redirectURL);
			request.setEncodedPayload(payload);
			request.setTimestamp(Instant.now());
			return request;
		} catch (IOException | RuntimeException e) {
			throw new InvalidCredentialsException(redirectURL, principalName, remoteName, e.getMessage());
		}
	}

	@Override
	public void accept(String uuid, String signature) {
		signingService.accept(uuid, signature);
	}

	@Override
	public void reject(String uuid, int reason) {
		signingService.reject(uuid, reason);
	}

	@Override
	public DeviceStore<P> getDeviceStore() {
		return deviceStore;
	}

	@Override
	public Optional<PushNotificationService<P>> getPushNotificationService() {
		return pushNotificationService;
	}

	@Override
	public KeyService<P> getKeyService() {
		return keyService;
	}

	@Override
	public PrincipalStore<P> getPrinicpalStore() {
		return principalStore;
	}

	@Override
	public SigningService<P> getSigningService() {
		return signingService;
	}

	@Override
	public CredentialStore<P> getCredentialStore() {
		return credentialStore;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Registration registerAuthenticator(P principal, String deviceToken, String deviceInformation,
			String registrationKey, String publicKey, String signature) throws IOException, NoAccessException {
		var decoder = Base64.getDecoder();
		// The secret comes from the phone's registration key and the private key that
		// generateRegistrationQR stored, so that call must come first for this principal.
		var secret = keyService.calcSecret(decoder.decode(registrationKey),
				credentialStore.getRegistrationPrivateKey(principal));
		var globalKey = credentialStore.getGlobalPrivateKey(principal);
		var passphrase = credentialStore.getGlobalPrivateKeyPassphrase(principal);
		var registration = keyService.generateRegistrationSignature(this, principal, decoder.decode(publicKey), secret,
				decoder.decode(signature), secret, deviceInformation, globalKey, passphrase);
		// The device is created only after generateRegistrationSignature returns, so a throw there
		// creates and updates nothing; each registration gets a new random UUID, so registering
		// again creates another device record.
		var device = deviceStore.newDevice(UUID.randomUUID().toString(), principal);
		device.setName(deviceInformation);
		device.setFirebaseToken(deviceToken);
		device.setModernKey(registration.getModernKey());
		device.setLegacyKey(registration.getLegacyKey());
		device.setTotpKey(registration.getTotp());
		deviceStore.updateDevice(device);
		logger.info(String.format("Registered device %s for %s", deviceInformation, principal.getName()));
		return registration;
	}

	@Override
	public byte[] generateRegistrationQR(String remoteName, P principal) throws IOException {
		// pair[1] is saved for registerAuthenticator's calcSecret, and pair[0] goes into the QR
		// after the remote name and principal name.
		var pair = keyService.generateKeyPair();
		credentialStore.setRegistrationPrivateKey(principal, pair[1]);
		try (var writer = new ByteArrayWriter()) {
			writer.writeString(remoteName);
			writer.writeString(principal.getName());
			writer.writeBinaryString(pair[0]);
			return writer.toByteArray();
		}
	}

	@Override
	public Optional<Device> verifyDevice(P principal, long timestamp, String fingerprint, String signature)
			throws IOException {
		byte[] data;
		// The signed data is the principal's UUID as a length-prefixed string followed by the
		// timestamp as a uint64, so any other timestamp produces different data and no match.
		try (var writer = new ByteArrayWriter()) {
			writer.writeString(principal.getUUID());
			writer.writeUINT64(timestamp);
			data = writer.toByteArray();
		}
		var sig = Base64.getDecoder().decode(signature);
		// Every key of every device is tried, and the first key whose fingerprint matches and
		// whose signature verifies decides the device, so either the modern or the legacy key can
		// prove it.
		for (var device : deviceStore.getDevices(principal)) {
			for (var key : keysOf(device)) {
				if (keyService.getFingerprint(key).equals(fingerprint) && keyService.verifySignature(key, sig, data))
					return Optional.of(device);
			}
		}
		return Optional.empty();
	}

	@Override
	public void refreshToken(P principal, long timestamp, String fingerprint, String signature, String token)
			throws IOException {
		// A failed proof throws IOException and leaves the token unchanged.
		var device = verifyDevice(principal, timestamp, fingerprint, signature)
				.orElseThrow(() -> new IOException("Unverified device."));
		device.setFirebaseToken(token);
		deviceStore.updateDevice(device);
	}

	@Override
	public void deleteDevice(P principal, long timestamp, String fingerprint, String signature)
			throws IllegalArgumentException, IOException {
		// Unlike in refreshToken, a failed proof here throws IllegalArgumentException, and nothing
		// is deleted.
		deviceStore.delete(verifyDevice(principal, timestamp, fingerprint, signature)
				.orElseThrow(() -> new IllegalArgumentException("Unverified device.")));
	}

	/**
	 * The device's modern key, then its legacy key where it has one.
	 */
	private static List<String> keysOf(Device device) {
		// Null keys are dropped, so a device lacking one key contributes only the other; getKeys
		// and verifyDevice both follow this order.
		return Stream.of(device.getModernKey(), device.getLegacyKey()).filter(Objects::nonNull).toList();
	}

	private P principal(String principalName) throws IOException {
		return principalStore.get(principalName)
				.orElseThrow(() -> new IOException(String.format("No such principal %s.", principalName)));
	}
}
