/*
 * Carries the data of one signing request: the target devices and principal, the texts shown to
 * the user, a flag word, an encoded payload, a redirect address, a key fingerprint and a time
 * stamp. It only stores and returns what its package-private setters were given, with no checks.
 * Each value reads as null, or 0 for flags, until it is set.
 */
package com.mivarex.authenticator.server.impl;

import com.mivarex.authenticator.server.AuthenticatorPrincipal;
import com.mivarex.authenticator.server.Device;
import com.mivarex.authenticator.server.SigningRequest;

import java.time.Instant;
import java.util.List;

public class DefaultSigningRequest implements SigningRequest {
	private List<Device> devices;
	private AuthenticatorPrincipal principal;
	private String remoteName;
	private String text;
	private String authorizeText;
	private int flags;
	private String encodedPayload;
	private String redirectURL;
	private String fingerprint;
	private Instant timestamp;

	@Override
	public List<Device> getDevices() {
		return devices;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through getDevices.
	 */
	void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	@Override
	public AuthenticatorPrincipal getPrincipal() {
		return principal;
	}

	void setPrincipal(AuthenticatorPrincipal principal) {
		this.principal = principal;
	}

	@Override
	public String getRemoteName() {
		return remoteName;
	}

	void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}

	@Override
	public String getText() {
		return text;
	}

	void setText(String text) {
		this.text = text;
	}

	@Override
	public String getAuthorizeText() {
		return authorizeText;
	}

	@Override
	public String getFingerprint() {
		return fingerprint;
	}

	void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	@Override
	public Instant getTimestamp() {
		return timestamp;
	}

	void setTimestamp(Instant timestamp) {
		this.timestamp = timestamp;
	}

	void setAuthorizeText(String authorizeText) {
		this.authorizeText = authorizeText;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	/**
	 * The flags are kept as a raw int and returned unchanged; this class gives no meaning to any
	 * bit.
	 */
	void setFlags(int flags) {
		this.flags = flags;
	}

	@Override
	public String getEncodedPayload() {
		return encodedPayload;
	}

	void setEncodedPayload(String encodedPayload) {
		this.encodedPayload = encodedPayload;
	}

	@Override
	public String getRedirectURL() {
		return redirectURL;
	}

	void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}
}
