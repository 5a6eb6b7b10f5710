/*
 * Sends a signing request to a user's device and blocks the calling thread until the device
 * answers or a time limit passes. pushSignRequest picks a device whose key fingerprint matches,
 * then doDirectSignature registers a one-slot queue under a fresh request id. It then pushes a
 * notification and publishes an encoded copy of the request in the payloads map under the
 * fingerprint. The answer arrives from another thread through accept or reject, which find the
 * queue by that id. Both the queue and the payload entry are removed when the wait ends, whatever
 * its outcome.
 */
package com.mivarex.authenticator.server.impl;

import com.mivarex.authenticator.server.AuthenticationEngine;
import com.mivarex.authenticator.server.AuthenticatorPrincipal;
import com.mivarex.authenticator.server.Device;
import com.mivarex.authenticator.server.NoAccessException;
import com.mivarex.authenticator.server.PushNotificationService;
import com.mivarex.authenticator.server.SigningService;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DefaultSigningService<P extends AuthenticatorPrincipal> implements SigningService<P> {

	/**
	 * An answer delivered to a waiting request. Success is decided only by a non-null signature,
	 * so the reject constructor, which leaves it null, always counts as failure. An accept with a
	 * null signature reads as a rejection with reason 0.
	 */
	class SignatureResponse implements Serializable {
	
		private static final long serialVersionUID = 5616593820476761020L;
	
		String uuid;
		String signature;
		int reason;
	
		public SignatureResponse(String uuid, String signature) {
			this.uuid = uuid;
			this.signature = signature;
		}
	
		public SignatureResponse(String uuid, int reason) {
			this.uuid = uuid;
			this.reason = reason;
		}
	
		public void setUUID(String uuid) {
			this.uuid = uuid;
		}
	
		public String getUUID() {
			return uuid;
		}
	
		public String getSignature() {
			return signature;
		}
	
		public int getReason() {
			return reason;
		}
	
		public boolean isSuccess() {
			return signature != null;
		}
	}

	/**
	 * Open requests by request id; accept and reject can only reach a request while its entry is
	 * here.
	 */
	private Map<String, BlockingQueue<SignatureResponse>> queues = Collections.synchronizedMap(new HashMap<>());
	private final Map<String, String> payloads;
	/**
	 * How long to wait for an answer, in milliseconds; at the default of 60000 a request gives up
	 * after one minute.
	 */
	private int timeout = 60000;

	public DefaultSigningService() {
		this(Collections.synchronizedMap(new HashMap<>()));
	}

	/**
	 * Keeps the pending requests in the given map, where the phone collects them.
	 */
	public DefaultSigningService(Map<String, String> payloads) {
		this.payloads = payloads;
	}
	
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public String pushSignRequest(AuthenticationEngine<P> engine, P principal,
			String fingerprint, String notificationTitle, String authorizationText, String authorizeText,
			String payload, int flags, Optional<String> remoteAddress) throws IOException, NoAccessException {
		for(Device device : engine.getDeviceStore().getDevices(principal)) {
			// A device matches when the fingerprint of either its modern or its legacy key equals
			// the requested one; the first match in store order is used.
			if(engine.getKeyService().getFingerprint(device.getModernKey()).equals(fingerprint) || engine.getKeyService().getFingerprint(device.getLegacyKey()).equals(fingerprint)) {
				return doDirectSignature(engine, principal, fingerprint, notificationTitle, authorizationText, authorizeText, "Reject", payload, flags, device, false, false, remoteAddress);
			}
		}
		throw new NoAccessException(NoAccessException.Reason.NO_MATCHING_KEY, "No keys match any device for this user.");
	}

	private String doDirectSignature(AuthenticationEngine<P> engine, P principal,
			String fingerprint, String notificationTitle, String authorizationText, String authorizeText, String rejectText,
			String payload, int flags, Device device, boolean requireBiometric, boolean preferBiometric, Optional<String> remoteAddress)
			throws IOException, NoAccessException {

		String uuid = UUID.randomUUID().toString();
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("credentials-uuid", principal.getUUID());
		parameters.put("sign-uuid", uuid);
		parameters.put("action", "sign");
		parameters.put("fingerprint", fingerprint);
		parameters.put("payload", payload);
		parameters.put("flags", String.valueOf(flags));
		parameters.put("authorize", authorizeText);
		parameters.put("reject", rejectText);
		
		// Capacity one: a single answer is expected, and a second add before the first is taken
		// fails with IllegalStateException. The queue is registered before the push so that an
		// answer coming back quickly still finds it.
		LinkedBlockingQueue<SignatureResponse> q = new LinkedBlockingQueue<>(1);
		queues.put(uuid, q);
		if(engine.getPushNotificationService().isPresent())
			engine.getPushNotificationService().get().sendPushNotification(engine, principal, "sign", notificationTitle, authorizationText, parameters, device, remoteAddress);

		ByteArrayWriter writer = new ByteArrayWriter();
		writer.writeString(uuid);
		writer.writeString(payload);
		writer.writeString(fingerprint);
		writer.writeInt(flags);
		writer.writeBoolean(false);
		writer.writeBoolean(false);
		writer.writeString(authorizationText);
		writer.writeString(authorizeText);
		writer.writeString(rejectText);
		writer.writeBoolean(requireBiometric);
		writer.writeBoolean(preferBiometric);

		// The record is base64url encoded and stored under the fingerprint, so only one pending
		// record per fingerprint exists at a time.
		payloads.put(fingerprint, Base64.getUrlEncoder().encodeToString(writer.toByteArray()));

		try {
			try {
				SignatureResponse resp = q.poll(timeout, TimeUnit.MILLISECONDS);
				if (resp == null) {
					throw new NoAccessException(NoAccessException.Reason.TIMEOUT,
							"Key authentication request timed out");
				} else if (!resp.isSuccess()) {
					throw new NoAccessException(NoAccessException.Reason.REJECTED,
							String.format("The keystore rejected the signature request. Reason code %d given.",
									resp.getReason()));
				} else {
					return resp.getSignature();
				}
			} catch (InterruptedException ie) {
				throw new IOException("Interrupted.", ie);
			} finally {
				// The queue is removed first, so a late accept or reject for this id gets
				// IllegalArgumentException rather than filling a queue nobody reads.
				queues.remove(uuid);
			}
		} finally {
			payloads.remove(fingerprint);
		}
	}

	@Override
	public void accept(String uuid, String signature) {
		BlockingQueue<SignatureResponse> queue = queues.get(uuid);
		// Unknown or finished ids are refused, including answers that arrive after the timeout.
		if(queue == null)
			throw new IllegalArgumentException(String.format("There are no waiting requests for %s.", uuid));
		queue.add(new SignatureResponse(uuid, signature));
	}

	@Override
	public void reject(String uuid, int reason) {
		BlockingQueue<SignatureResponse> queue = queues.get(uuid);
		if(queue == null)
			throw new IllegalArgumentException(String.format("There are no waiting requests for %s.", uuid));
		queue.add(new SignatureResponse(uuid, reason));
	}
}
