/*
 * Stand-in for the host application's TenantAwareObjectDatabase, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.db;

import com.jadaptive.api.repository.UUIDEntity;

public interface TenantAwareObjectDatabase<T extends UUIDEntity> {

	T get(String uuid, Class<T> type);

	T get(Class<T> type, SearchField... fields);

	T max(Class<T> type, String field);

	void saveOrUpdate(T object);
}
