package com.ibm.team.integration.core.common.cache;

import java.util.Date;

/**
 * An entry of an expiring cache.
 */
public interface ICacheEntry {

	/**
	 * @return the date from which the entry is expired
	 */
	Date getExpiration();

	/**
	 * @return a copy of this entry with the same payload and expiration
	 */
	ICacheEntry newEntry();
}
