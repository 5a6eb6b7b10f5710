/*
 * Checked exception for a refused access, carrying one of three Reason values alongside its
 * message, read back through getReason.
 */
package com.mivarex.authenticator.server;

/**
 * Access was refused, for the given reason.
 */
public class NoAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Reason {
		NO_MATCHING_KEY, TIMEOUT, REJECTED
	}

	private final Reason reason;

	public NoAccessException(Reason reason, String message) {
		super(message);
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
