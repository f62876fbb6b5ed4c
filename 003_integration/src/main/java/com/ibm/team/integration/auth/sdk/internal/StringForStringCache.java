package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.core.common.cache.ExpiringValueCache;
import com.ibm.team.integration.serviceability.common.logging.ILog;

import java.util.Date;

/**
 * A cache to use to map string values to String values.
 */
public final class StringForStringCache extends ExpiringValueCache<String, StringCacheEntry> {
    public StringForStringCache() {
    }

    public StringForStringCache(final ILog logger) {
        super(logger);
    }

    /**
     * A null key is rejected up front instead of being passed to the superclass lookup.
     */
    public StringCacheEntry get(final String key) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        return super.getCacheEntry(key);
    }

    @Override
    // Ensure we don't try to remove null keys
    public StringCacheEntry remove(final String key) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        return super.remove(key);
    }

    /**
     * Like
     * {@link com.ibm.team.integration.core.common.cache.ExpiringValueCache#remove(Object)},
     * but doesn't return a value.
     */
    public void internalRemove(final String key) {
        // Unlike remove, this makes no null check, so the key goes straight to the superclass.
        super.remove(key);
    }

    /**
     * Every call builds a new entry and returns that entry, not any earlier value for the key.
     */
    public StringCacheEntry put(final String stringKey, final String str, final Date expiryTime) {
        final StringCacheEntry entry = new StringCacheEntry(str, expiryTime);
        super.cache(stringKey, entry);
        return entry;
  }

}
