/*
 * Stand-in for the host application's PersonalUUIDEntity, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.repository;

/**
 * An entity that belongs to one user.
 */
public abstract class PersonalUUIDEntity extends UUIDEntity {

	private static final long serialVersionUID = 1L;

	private String ownerUUID;

	public String getOwnerUUID() {
		return ownerUUID;
	}

	public void setOwnerUUID(String ownerUUID) {
		this.ownerUUID = ownerUUID;
	}
}
