/*
 * Keeps AccessTokenCacheEntry values under string keys in an ExpiringValueCache. put wraps a token
 * in a new entry before caching it, while get and remove throw IllegalArgumentException on a null
 * key before delegating.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.core.common.cache.ExpiringValueCache;
import com.ibm.team.integration.serviceability.common.logging.ILog;

/**
 * Caches recent {@link AccessToken} entries for a given string token.
 */
public final class AccessTokenForStringCache extends ExpiringValueCache<String, AccessTokenCacheEntry> {
	
	public AccessTokenForStringCache() { 
		super();
	}
	
	public AccessTokenForStringCache(ILog logger) {
		super(logger);
	}

	public AccessTokenCacheEntry get(String tokenKey) {
		if (tokenKey == null) {
			throw new IllegalArgumentException("key must not be null");
		}
		
		return super.getCacheEntry(tokenKey);
	}

	@Override
	protected AccessTokenCacheEntry remove(String tokenKey) {
		if (tokenKey == null) {
			throw new IllegalArgumentException("key must not be null");
		}
		return super.remove(tokenKey);
	}
	
	public AccessTokenCacheEntry put(String tokenKey, AccessToken accessToken) {
		AccessTokenCacheEntry ate = new AccessTokenCacheEntry(accessToken);
		
		// The same instance that is cached is returned, so a caller can use it without a second
		// lookup.
		super.cache(tokenKey, ate);
		
		return ate;
	}
}
