/*
 * Stand-in for the host application's UserService, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.user;

import com.jadaptive.api.repository.UUIDEntity;

public interface UserService {

	/**
	 * An unknown name is an ObjectNotFoundException.
	 */
	User getUser(String username);

	UUIDEntity getObjectByUUID(String uuid);
}
