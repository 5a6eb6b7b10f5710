/*
 * A parsed request to sign: target devices, principal, display texts, flags, encoded payload,
 * timestamp and redirect URL.
 */
package com.mivarex.authenticator.server;

import java.time.Instant;
import java.util.List;

public interface SigningRequest {

	List<Device> getDevices();

	AuthenticatorPrincipal getPrincipal();

	String getRemoteName();

	String getText();

	String getAuthorizeText();

	String getFingerprint();

	int getFlags();

	String getEncodedPayload();

	Instant getTimestamp();

	String getRedirectURL();

}
