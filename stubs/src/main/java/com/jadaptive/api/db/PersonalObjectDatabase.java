/*
 * Stand-in for the host application's PersonalObjectDatabase, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.db;

import com.jadaptive.api.repository.UUIDEntity;
import com.jadaptive.api.user.User;

import java.util.Collection;

public interface PersonalObjectDatabase<T extends UUIDEntity> {

	Collection<T> getPersonalObjects(Class<T> type, User owner);

	T max(Class<T> type, String field);

	void saveOrUpdate(T object);

	void deletePersonalObject(T object);
}
