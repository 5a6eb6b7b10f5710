/*
 * Carries a signing request's outcome. Built from a Throwable, it marks failure with that
 * exception's message and leaves signature and response null. Built from a Signature, it marks
 * success and copies both strings.
 */
package com.mivarex.plugins.authenticator.server.impl;

import com.jadaptive.api.json.RequestStatusImpl;
import com.mivarex.authenticator.server.Signature;

public class SignRequestStatus extends RequestStatusImpl {

	String signature;
	String response;
	
	public SignRequestStatus(Throwable t) {
		super(false, t.getMessage());
	}
	
	public SignRequestStatus(Signature signature) {
		super(true);
		this.signature = signature.getSignature();
		this.response = signature.getResponse();
	}
	
	public String getSignature() {
		return signature;
	}
	
	public String getResponse() {
		return response;
	}
}
