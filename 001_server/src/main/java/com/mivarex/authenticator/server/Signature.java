/*
 * Immutable pair holding a signature string and the response returned with it by signPayload.
 */
package com.mivarex.authenticator.server;

public class Signature {

	private String signature;
	private String response;
	
	public Signature(String signature, String response) {
		super();
		this.signature = signature;
		this.response = response;
	}

	public String getSignature() {
		return signature;
	}

	public String getResponse() {
		return response;
	}
}
