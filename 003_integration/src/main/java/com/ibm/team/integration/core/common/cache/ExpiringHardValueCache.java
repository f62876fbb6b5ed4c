package com.ibm.team.integration.core.common.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.ibm.team.integration.serviceability.common.logging.ILog;

/**
 * A thread-safe cache holding its entries strongly until they expire. An entry goes when
 * {@link #shouldRemoveFromCache} says so: when it is looked up or removed after its expiration, or
 * in the sweep of expired entries that runs when entries are added.
 */
public abstract class ExpiringHardValueCache<K, V extends ICacheEntry> {

	private static final long SWEEP_INTERVAL_MS = 60 * 1000L;

	private final Map<K, V> entries = new HashMap<K, V>();
	private final ILog logger;
	private long nextSweep = 0;

	protected ExpiringHardValueCache() {
		this(null);
	}

	protected ExpiringHardValueCache(ILog logger) {
		this.logger = logger;
	}

	/**
	 * @return whether the entry is to be dropped from the cache; here, whether it has expired
	 */
	protected boolean shouldRemoveFromCache(V existingEntry) {
		return AbstractCacheEntry.isExpired(existingEntry);
	}

	/**
	 * @return the entry for the key, or null if there is none or it was dropped
	 */
	protected synchronized V getEntry(K key) {
		V entry = entries.get(key);
		if (entry != null && shouldRemoveFromCache(entry)) {
			drop(key);
			return null;
		}
		return entry;
	}

	/**
	 * Removes the key's entry.
	 * @return the entry removed, or null if there was none or it had to be dropped anyway
	 */
	protected synchronized V removeEntry(K key) {
		V entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		boolean dropped = shouldRemoveFromCache(entry);
		entries.remove(key);
		log("Removed a cache entry (%d left)");
		return dropped ? null : entry;
	}

	/**
	 * Caches the entry under the key, replacing any entry there.
	 */
	protected synchronized void cacheEntry(K key, V entry) {
		entries.put(key, entry);
		long now = System.currentTimeMillis();
		if (now >= nextSweep) {
			nextSweep = now + SWEEP_INTERVAL_MS;
			for (Iterator<V> it = entries.values().iterator(); it.hasNext();) {
				V existing = it.next();
				if (existing != entry && shouldRemoveFromCache(existing)) {
					it.remove();
					log("Dropped an expired cache entry (%d left)");
				}
			}
		}
	}

	private void drop(K key) {
		entries.remove(key);
		log("Dropped an expired cache entry (%d left)");
	}

	private void log(String format) {
		// Keys can be tokens or credentials, so they are never logged.
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug(format, entries.size());
		}
	}
}
