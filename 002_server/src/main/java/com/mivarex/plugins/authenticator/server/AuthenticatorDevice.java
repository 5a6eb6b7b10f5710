/*
 * Holds one registered device as a personal-scope record: the owning authenticator user, a push
 * token, and modern, legacy and TOTP keys. The token and all three keys are marked for automatic
 * encryption. The generic UI may delete these records but cannot create or update them. The class
 * implements Device, so the engine's device store can return it, and the sign-in page reads each
 * device's modern key through that interface.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.entity.ObjectScope;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.mivarex.authenticator.server.Device;

@ObjectDefinition(bundle = MivaRexAuthenticatorService.BUNDLE, resourceKey = AuthenticatorDevice.RESOURCE_KEY, scope = ObjectScope.PERSONAL, creatable = false, updatable = false, deletable = true)
public class AuthenticatorDevice extends AuthenticationDevice implements Device {

	private static final long serialVersionUID = 6865869300525624293L;

	public static final String RESOURCE_KEY = "authenticatorDevices";
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, hidden = true)
	AuthenticatorUser user;
	
	@ObjectField(type = FieldType.TEXT_AREA, automaticEncryption = true )
	String firebaseToken;
	
	@ObjectField(type = FieldType.TEXT_AREA, automaticEncryption = true)
	String modernKey;
	
	@ObjectField(type = FieldType.TEXT_AREA, automaticEncryption = true)
	String legacyKey;
	
	@ObjectField(type = FieldType.TEXT, automaticEncryption = true)
	String totpKey;

	/**
	 * Returns the same value as getUniqueId; uniqueId is inherited, since this class does not
	 * declare it.
	 */
	public Long getId() {
		return getUniqueId();
	}
	
	public AuthenticatorUser getUser() {
		return user;
	}

	/**
	 * Also copies the user's UUID into the owner UUID, which ties the personal record to that
	 * user; the argument must be non-null because getUUID is called on it.
	 */
	public void setUser(AuthenticatorUser user) {
		this.user = user;
		setOwnerUUID(user.getUUID());
	}
	
	public String getFirebaseToken() {
		return firebaseToken;
	}

	public void setFirebaseToken(String firebaseToken) {
		this.firebaseToken = firebaseToken;
	}
	
	public Long getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(Long uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getModernKey() {
		return modernKey;
	}

	/**
	 * The sign-in page passes this text to SshKeyUtils.getPublicKey to build the device
	 * fingerprint, so it must hold a key in a form that call can parse.
	 */
	public void setModernKey(String pubKey) {
		this.modernKey = pubKey;
	}

	public String getLegacyKey() {
		return legacyKey;
	}

	public void setLegacyKey(String legacyKey) {
		this.legacyKey = legacyKey;
	}

	public String getTotpKey() {
		return totpKey;
	}

	public void setTotpKey(String totpKey) {
		this.totpKey = totpKey;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
