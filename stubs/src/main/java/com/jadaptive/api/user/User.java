/*
 * Stand-in for the host application's User, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.user;

import com.jadaptive.api.repository.UUIDEntity;

public class User extends UUIDEntity {

	private static final long serialVersionUID = 1L;

	private final String username;
	private final String email;

	public User(String uuid, String username, String email) {
		setUuid(uuid);
		this.username = username;
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String getResourceKey() {
		return "users";
	}
}
