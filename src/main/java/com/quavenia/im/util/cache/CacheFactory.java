package com.quavenia.im.util.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Named caches. createCache makes a fresh one under the name; getCache returns the one already
 * there or makes it.
 */
public final class CacheFactory {

	/* 默认有效期：30分钟 */
	public static final long DEFAULT_MAX_LIFETIME = 30 * 60 * 1000L;

	private static final Map<String, ExpiringCache<?, ?>> caches = new HashMap<String, ExpiringCache<?, ?>>();

	private CacheFactory() {
	}

	public static synchronized <K, V> ExpiringCache<K, V> createCache(String name) {
		ExpiringCache<K, V> cache = new ExpiringCache<K, V>(name, DEFAULT_MAX_LIFETIME);
		caches.put(name, cache);
		return cache;
	}

	@SuppressWarnings("unchecked")
	public static synchronized <K, V> ExpiringCache<K, V> getCache(String name) {
		ExpiringCache<K, V> cache = (ExpiringCache<K, V>) caches.get(name);
		return cache != null ? cache : CacheFactory.<K, V>createCache(name);
	}
}
