/*
 * Exposes a device's identity, owner, name, push token and three keys. Through this interface only
 * the name, token and keys can be changed.
 */
package com.mivarex.authenticator.server;

public interface Device {
	Long getId();

	AuthenticatorPrincipal getUser();

	String getName();

	String getFirebaseToken();

	String getModernKey();

	String getLegacyKey();

	String getTotpKey();

	String getUuid();

	void setName(String name);
	
	void setFirebaseToken(String firebaseToken);
	
	void setModernKey(String modernKey);

	void setLegacyKey(String legacyKey);

	void setTotpKey(String totpKey);
}
