/*
 * Holds the values of one registration as plain strings, read through the Registration interface
 * and filled through its setters. Each field starts as null. Each getter returns exactly what was
 * stored, with no checks or conversion. So any value not set before the object is handed out reads
 * back as null.
 */
package com.mivarex.authenticator.server.impl;

import com.mivarex.authenticator.server.Registration;

public class DefaultRegistration implements Registration {

	private String uuid;
	private String username;
	private String email;
	private String signature;
	private String publicKey;
	private String fingerprint;
	private String totp;
	private String rsaPrivateKey;
	private String rsaFingerprint;
	private String modernKey;
	private String legacyKey;

	
	@Override
	public String getModernKey() {
		return modernKey;
	}

	/**
	 * The setters have package access, so only code in this package can fill a registration. Other
	 * callers can only read it through the interface.
	 */
	void setModernKey(String modernKey) {
		this.modernKey = modernKey;
	}

	@Override
	public String getLegacyKey() {
		return legacyKey;
	}

	void setLegacyKey(String legacyKey) {
		this.legacyKey = legacyKey;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String getUsername() {
		return username;
	}

	void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getEmail() {
		return email;
	}

	void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getSignature() {
		return signature;
	}

	void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public String getPublicKey() {
		return publicKey;
	}

	void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	@Override
	public String getFingerprint() {
		return fingerprint;
	}

	void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	@Override
	public String getTotp() {
		return totp;
	}

	void setTotp(String totp) {
		this.totp = totp;
	}

	@Override
	public String getRsaPrivateKey() {
		return rsaPrivateKey;
	}

	void setRsaPrivateKey(String rsaPrivateKey) {
		this.rsaPrivateKey = rsaPrivateKey;
	}

	@Override
	public String getRsaFingerprint() {
		return rsaFingerprint;
	}

	void setRsaFingerprint(String rsaFingerprint) {
		this.rsaFingerprint = rsaFingerprint;
	}

}
