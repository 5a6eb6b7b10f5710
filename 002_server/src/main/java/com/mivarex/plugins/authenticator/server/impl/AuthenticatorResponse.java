/*
 * Carries a device's answer to a pending request: the success flag from RequestStatusImpl, plus
 * the signature, an optional encrypted password and whether biometrics were used. The controller
 * builds one per call to the sign endpoint. It stores it in the "mivarexAuthenticatorSign" cache
 * keyed by the request uuid.
 */
package com.mivarex.plugins.authenticator.server.impl;

import com.jadaptive.api.json.RequestStatusImpl;

import java.io.Serializable;

public class AuthenticatorResponse extends RequestStatusImpl implements Serializable {

	private static final long serialVersionUID = -1146617177248216464L;

	String encryptedPassword;

	String signature;
	
	/**
	 * When the device leaves the biometricProvided parameter out of the sign endpoint call, this
	 * field holds false.
	 */
	boolean biometricProvided;
	
	public AuthenticatorResponse(boolean success, String signature, String encryptedPassword,
			boolean biometricProvided) {
		super(success);
		this.signature = signature;
		this.encryptedPassword = encryptedPassword;
		this.biometricProvided = biometricProvided;
	}

	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public boolean isBiometricProvided() {
		return biometricProvided;
	}

	public void setBiometricProvided(boolean biometricProvided) {
		this.biometricProvided = biometricProvided;
	}
}
