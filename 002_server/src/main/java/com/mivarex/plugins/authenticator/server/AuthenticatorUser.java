/*
 * Persisted global entity that links a host User to the engine as its principal. The name and
 * email are read from that User, while the UUID is this entity's own uuid, so device proofs in
 * verifyDevice sign over the entity uuid rather than the user name.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.entity.ObjectScope;
import com.jadaptive.api.repository.UUIDEntity;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.user.User;
import com.mivarex.authenticator.server.AuthenticatorPrincipal;

/**
 * The authenticator's record of a host user, under that user's uuid; the engine's principal.
 */
@ObjectDefinition(resourceKey = AuthenticatorUser.RESOURCE_KEY, scope = ObjectScope.GLOBAL)
public class AuthenticatorUser extends UUIDEntity implements AuthenticatorPrincipal {

	private static final long serialVersionUID = 2437095117263412530L;

	/**
	 * Used both by the ObjectDefinition annotation and by getResourceKey, so the two agree.
	 */
	public static final String RESOURCE_KEY = "authenticatorUsers";

	/**
	 * Must be set before getName or getEmail is called, since both dereference it.
	 */
	@ObjectField(type = FieldType.OBJECT_REFERENCE, hidden = true)
	User user;

	@ObjectField(type = FieldType.TEXT, hidden = true)
	Long uniqueId;

	/**
	 * Stored with automatic encryption and hidden from forms.
	 */
	@ObjectField(type = FieldType.TEXT, hidden = true, automaticEncryption = true)
	String registrationKey;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Long getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(Long uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getRegistrationKey() {
		return registrationKey;
	}

	public void setRegistrationKey(String registrationKey) {
		this.registrationKey = registrationKey;
	}

	@Override
	public String getUUID() {
		return getUuid();
	}

	@Override
	public String getName() {
		return user.getUsername();
	}

	@Override
	public String getEmail() {
		return user.getEmail();
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
