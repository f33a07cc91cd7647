package com.quavenia.im.util.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named, thread-safe map whose entries are dropped once they are older than the max lifetime
 * (milliseconds since put; -1 keeps them for ever).
 */
public class ExpiringCache<K, V> {

	private final String name;
	private final Map<K, V> values = new LinkedHashMap<K, V>();
	private final Map<K, Long> times = new LinkedHashMap<K, Long>();
	private long maxLifetime;

	public ExpiringCache(String name, long maxLifetime) {
		this.name = name;
		this.maxLifetime = maxLifetime;
	}

	public String getName() {
		return name;
	}

	public synchronized void setMaxLifetime(long maxLifetime) {
		this.maxLifetime = maxLifetime;
	}

	/** The same setting as {@link #setMaxLifetime(long)}. */
	public void setExpiration(long expiration) {
		setMaxLifetime(expiration);
	}

	private void deleteExpired() {
		if (maxLifetime < 0) {
			return;
		}
		long oldest = System.currentTimeMillis() - maxLifetime;
		Iterator<Map.Entry<K, Long>> it = times.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<K, Long> entry = it.next();
			if (entry.getValue() < oldest) {
				values.remove(entry.getKey());
				it.remove();
			}
		}
	}

	public synchronized V put(K key, V value) {
		deleteExpired();
		times.put(key, System.currentTimeMillis());
		return values.put(key, value);
	}

	public synchronized V get(K key) {
		deleteExpired();
		return values.get(key);
	}

	public synchronized boolean containsKey(K key) {
		deleteExpired();
		return values.containsKey(key);
	}

	public synchronized V remove(K key) {
		times.remove(key);
		return values.remove(key);
	}

	public synchronized void clear() {
		times.clear();
		values.clear();
	}

	public synchronized int size() {
		deleteExpired();
		return values.size();
	}

	/** A copy: callers may iterate it while the cache changes. */
	public synchronized Set<K> keySet() {
		deleteExpired();
		return new HashSet<K>(values.keySet());
	}

	/** A copy, in insertion order. */
	public synchronized Collection<V> values() {
		deleteExpired();
		List<V> list = new ArrayList<V>(values.values());
		return list;
	}
}
