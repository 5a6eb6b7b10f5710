/*
 * Status returned to a polling device. The inherited payload holds the pending data, and action
 * names the cache it came from: "authorize" or "sign".
 */
package com.mivarex.plugins.authenticator.server.impl;

import com.jadaptive.api.json.RequestStatusImpl;

public class AuthorizeRequestStatus extends RequestStatusImpl {

	String action;

	/**
	 * Leaves action null and success at the parent's default.
	 */
	public AuthorizeRequestStatus() {
	}

	public AuthorizeRequestStatus(boolean success, String payload, String action) {
		super(success, payload);
		this.action = action;
	}

	public AuthorizeRequestStatus(boolean success) {
		super(success);
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
