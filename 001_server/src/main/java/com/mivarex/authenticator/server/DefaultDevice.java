/*
 * A mutable bean implementing Device that holds a device's identifiers, owner, push token and keys
 * in plain fields with no validation. setId, setPrincipal and setUuid exist only on this class and
 * not on Device, so code holding only a Device cannot change the id, owner or uuid.
 */
package com.mivarex.authenticator.server;

public class DefaultDevice implements Device {
	/**
	 * A boxed Long, so it stays null until setId is called.
	 */
	private Long id;
	private String uuid;
	private String name;
	private AuthenticatorPrincipal principal;
	private String firebaseToken;
	private String modernKey;
	private String legacyKey;
	private String totpKey;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Returns the principal field, which is written by setPrincipal despite the differing names.
	 */
	@Override
	public AuthenticatorPrincipal getUser() {
		return principal;
	}

	public void setPrincipal(AuthenticatorPrincipal principal) {
		this.principal = principal;
	}

	@Override
	public String getFirebaseToken() {
		return firebaseToken;
	}

	@Override
	public void setFirebaseToken(String firebaseToken) {
		this.firebaseToken = firebaseToken;
	}

	@Override
	public String getModernKey() {
		return modernKey;
	}

	@Override
	public void setModernKey(String modernKey) {
		this.modernKey = modernKey;
	}

	@Override
	public String getLegacyKey() {
		return legacyKey;
	}

	@Override
	public void setLegacyKey(String legacyKey) {
		this.legacyKey = legacyKey;
	}

	@Override
	public String getTotpKey() {
		return totpKey;
	}

	@Override
	public void setTotpKey(String totpKey) {
		this.totpKey = totpKey;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

}
