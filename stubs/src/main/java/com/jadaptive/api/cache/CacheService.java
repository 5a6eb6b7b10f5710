/*
 * Stand-in for the host application's CacheService, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.cache;

import java.util.Map;

public interface CacheService {

	<K, V> Map<K, V> getCacheOrCreate(String name, Class<K> keyType, Class<V> valueType);
}
