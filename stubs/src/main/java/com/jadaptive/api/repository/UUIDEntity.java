/*
 * Stand-in for the host application's UUIDEntity, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.repository;

import java.io.Serializable;

public abstract class UUIDEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public abstract String getResourceKey();
}
