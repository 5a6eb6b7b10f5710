/*
 * Abstract persisted entity belonging to one user, holding a numeric uniqueId and a display name
 * as text fields for subclasses to build on.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.repository.PersonalUUIDEntity;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectField;

/**
 * A device that one user authenticates with.
 */
public abstract class AuthenticationDevice extends PersonalUUIDEntity {

	private static final long serialVersionUID = -3425185373914383370L;

	/**
	 * Protected so that subclasses can set it directly.
	 */
	@ObjectField(type = FieldType.TEXT)
	protected Long uniqueId;

	@ObjectField(type = FieldType.TEXT)
	String name;

	public Long getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(Long uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
