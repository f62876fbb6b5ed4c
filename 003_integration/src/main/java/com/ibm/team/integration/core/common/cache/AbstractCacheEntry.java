package com.ibm.team.integration.core.common.cache;

import java.util.Date;

/**
 * A cache entry holding its expiration date. The entry is expired once the current time reaches it.
 */
public abstract class AbstractCacheEntry implements ICacheEntry {

	private final Date expiration;

	protected AbstractCacheEntry(Date expiration) {
		this.expiration = new Date(expiration.getTime());
	}

	@Override
	public Date getExpiration() {
		return new Date(expiration.getTime());
	}

	/**
	 * @return whether the current time has reached the entry's expiration
	 */
	static boolean isExpired(ICacheEntry entry) {
		return System.currentTimeMillis() >= entry.getExpiration().getTime();
	}
}
