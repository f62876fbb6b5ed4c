package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.ISessionStateProvider;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;

import java.util.Date;

/**
 * NOT FOR EXTERNAL USE.<p>
 *
 * Maintains session state in memory in the running instance of the auth sdk,
 * keyed by session cookie value.
 */
public class LocalSessionStateProvider implements ISessionStateProvider {

    private static final ILog _logger = Log.getLogger(LocalSessionStateProvider.class);

    /**
     * Map with key = session cookie value and value = String for the session state.
     */
    private StringForStringCache localMemoryCache = new StringForStringCache();

    /**
     * Remember a cookie and its associated session state and expiry date.
     * @param sessionCookieValue A string value for the session cookie.
     * @param sessionState The session state string associated with the cookie.
     * @param expiryTime The date when the session cookie expires.
     */
    @Override
    public void setSessionState(final String sessionCookieValue, final String sessionState, final Date expiryTime) {
        synchronized (localMemoryCache) {
            _logger.debug("Setting session state %s for session cookie %s with expiry time %s", sessionState, sessionCookieValue, expiryTime);
            localMemoryCache.put(sessionCookieValue, sessionState, expiryTime);
        }
    }

    /**
     * Remove any session state associated with the cookie.
     * @param sessionCookieValue A string value for the session cookie.
     * @return The session state string associated with the cookie (or null if there was no association).
     */
    @Override
    public String removeSessionState(final String sessionCookieValue) {
        synchronized (localMemoryCache) {
            // A null cookie value makes the cache throw IllegalArgumentException instead of
            // returning null.
            final StringCacheEntry stringCacheEntry = localMemoryCache.remove(sessionCookieValue);
            if (stringCacheEntry != null) {
                final String sessionState = stringCacheEntry.getString();
                _logger.debug("Removing session state %s for cookie value %s", sessionState, sessionCookieValue);
                return sessionState;
            }
            _logger.debug("Removing no session state for cookie %s", sessionCookieValue);
            return null;
        }
    }

    /**
     * Find the session state associated with a cookie.
     * @param sessionCookieValue The value for the cookie.
     * @return The session state for the cookie, or null if unassociated.
     */
    @Override
    public String getSessionState(final String sessionCookieValue) {
        synchronized (localMemoryCache) {
            // A null cookie value throws IllegalArgumentException here too. Null is returned only
            // when the cache hands back no entry.
            final StringCacheEntry stringCacheEntry = localMemoryCache.get(sessionCookieValue);
            if (stringCacheEntry != null) {
                return stringCacheEntry.getString();
            }
            return null;
        }
    }

    /**
     * Delete/clear all the session state associations.
     */
    public void clearCache() {
        // Cleared in place, under the lock the other methods take, so no write goes to a discarded map.
        localMemoryCache.clear();
    }

    @Override
    public void close() {
        // After close, every other method throws NullPointerException, because each one
        // synchronizes on this field.
        localMemoryCache = null;
    }
}
