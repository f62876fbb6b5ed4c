/*
 * Holds one string together with an expiry date for the expiring cache; newEntry makes a fresh
 * entry with the same string and the same expiration, which it reads back from the parent class.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.core.common.cache.AbstractCacheEntry;
import com.ibm.team.integration.core.common.cache.ICacheEntry;

import java.util.Date;

/**
 * A cache entry for a string, with an expiration.
 */
public final class StringCacheEntry extends AbstractCacheEntry {
    private final String _str;

    public StringCacheEntry(final String str, final Date expiryDate) {
        super(expiryDate);
        _str = str;
    }

    public String getString() {
        return _str;
    }
    
    @Override
    public ICacheEntry newEntry() {
        return new StringCacheEntry(_str, getExpiration());
    }
}
