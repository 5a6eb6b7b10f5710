/*
 * Stand-in for the host application's RequestStatusImpl, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.json;

public class RequestStatusImpl implements RequestStatus {

	private boolean success;
	private String message;

	public RequestStatusImpl() {
	}

	public RequestStatusImpl(boolean success) {
		this.success = success;
	}

	public RequestStatusImpl(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
