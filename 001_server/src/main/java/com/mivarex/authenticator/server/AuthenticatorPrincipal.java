package com.mivarex.authenticator.server;

/**
 * Whoever devices are registered for. Only the name must be given; the UUID
 * defaults to the name and the email to an empty string.
 */
public interface AuthenticatorPrincipal {

	String getName();

	/**
	 * verifyDevice puts this value at the start of the data a device signs, so overriding it
	 * changes what every device proof must cover.
	 */
	default String getUUID() {
		return getName();
	}

	default String getEmail() {
		return "";
	}
}
