package com.ibm.team.integration.core.common.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.ibm.team.integration.serviceability.common.logging.ILog;

/**
 * A thread-safe cache of expiring entries, held through soft references so that the garbage
 * collector may reclaim them under memory pressure; a reclaimed entry is a miss. Expired entries are
 * never returned, and are swept when entries are added.
 */
public abstract class ExpiringValueCache<K, V extends ICacheEntry> {

	private static final long SWEEP_INTERVAL_MS = 60 * 1000L;

	private final Map<K, SoftReference<V>> entries = new HashMap<K, SoftReference<V>>();
	private final ILog logger;
	private long nextSweep = 0;

	protected ExpiringValueCache() {
		this(null);
	}

	protected ExpiringValueCache(ILog logger) {
		this.logger = logger;
	}

	/**
	 * @return the live entry for the key, or null if there is none, it expired or it was reclaimed
	 */
	protected synchronized V getCacheEntry(K key) {
		SoftReference<V> ref = entries.get(key);
		if (ref == null) {
			return null;
		}
		V entry = ref.get();
		if (entry == null || AbstractCacheEntry.isExpired(entry)) {
			entries.remove(key);
			log("Dropped an expired cache entry (%d left)");
			return null;
		}
		return entry;
	}

	/**
	 * Removes the key's entry.
	 * @return the entry removed if it was still live, else null
	 */
	protected synchronized V remove(K key) {
		SoftReference<V> ref = entries.remove(key);
		if (ref == null) {
			return null;
		}
		log("Removed a cache entry (%d left)");
		V entry = ref.get();
		return (entry == null || AbstractCacheEntry.isExpired(entry)) ? null : entry;
	}

	/**
	 * Caches the entry under the key, replacing any entry there.
	 */
	protected synchronized void cache(K key, V entry) {
		entries.put(key, new SoftReference<V>(entry));
		long now = System.currentTimeMillis();
		if (now >= nextSweep) {
			nextSweep = now + SWEEP_INTERVAL_MS;
			for (Iterator<SoftReference<V>> it = entries.values().iterator(); it.hasNext();) {
				V existing = it.next().get();
				if (existing == null || AbstractCacheEntry.isExpired(existing)) {
					it.remove();
					log("Dropped an expired cache entry (%d left)");
				}
			}
		}
	}

	/**
	 * Removes every entry.
	 */
	public synchronized void clear() {
		entries.clear();
	}

	private void log(String format) {
		// Keys can be tokens or cookie values, so they are never logged.
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug(format, entries.size());
		}
	}
}
