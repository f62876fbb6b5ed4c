/*
 * Holds one AccessToken as a cache entry, passing the token's expiry time to the base entry as a
 * Date, read as epoch milliseconds, so the entry expires when the token does.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.core.common.cache.AbstractCacheEntry;
import com.ibm.team.integration.core.common.cache.ICacheEntry;

import java.util.Date;

/**
 * Caches a recent valid access token
 */
public final class AccessTokenCacheEntry extends AbstractCacheEntry {

	private final AccessToken _accessToken;
	
	public AccessTokenCacheEntry(AccessToken accessToken) {
		super(new Date(accessToken.getExpiryTime()));
		_accessToken = accessToken;
	}
	
	public AccessToken getAccessToken() {
		return _accessToken;
	}

	@Override
	public ICacheEntry newEntry() {
		// Builds a fresh entry around the same token, so its expiry comes from that token again
		// and is not extended.
		return new AccessTokenCacheEntry(_accessToken);
	}

}
