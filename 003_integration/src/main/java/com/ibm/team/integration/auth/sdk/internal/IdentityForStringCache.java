package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.ISignoutAction;
import com.ibm.team.integration.core.common.cache.ExpiringHardValueCache;
import com.ibm.team.integration.serviceability.common.logging.ILog;

import java.util.Date;

/**
 * Expiring cache of identity entries keyed by string, such as a serialized token. Entries the base
 * class decides to drop run their signout action.
 */
public final class IdentityForStringCache extends ExpiringHardValueCache<String, IdentityCacheEntry>
{

	
	/**
	 * Create a new cache keyed by string
	 */
	public IdentityForStringCache()
	{
		super();
	}
	
	/**
	 * Create a new cache keyed by string
	 * @param logger The logger to use to log remove events
	 */
	public IdentityForStringCache( ILog logger )
	{
		super( logger );
	}
	

	
	/**
	 * Get the object associated with the given string.
	 * @param key the key.
	 * @return The cache entry for the specified string,
	 *		or null if none is cached or the entry has expired.
	 */
	public IdentityCacheEntry get( String key )
	{
		if ( key == null )
		{
			// Null keys are rejected here instead of being passed to the base cache.
			throw new IllegalArgumentException( "key must not be null" );
		}
		return super.getEntry( key );
	}

	/**
	 * remove the object associated with the given string.
	 * @param key the string.
	 * @return The removed cache entry for the specified string,
	 *		or null if none is cached or the entry has expired.
	 */
	protected IdentityCacheEntry remove( String key )
	{
		if ( key == null )
		{
			throw new IllegalArgumentException( "key must not be null" );
		}
		return super.removeEntry( key );
	}
	
	@Override
	protected boolean shouldRemoveFromCache( IdentityCacheEntry existingEntry )
	{
		// Each time the base class decides an entry should go, its signout action runs before true
		// is returned.
		boolean should = super.shouldRemoveFromCache( existingEntry );
		if ( should )
		{
			existingEntry.performSignoutAction();
		}
		return should;
	}

	/**
	 * Cache the specified identity
	 * @param serializedToken the key to cache the identity under
	 * @param identity the identity to cache
	 * @param expiryAtDate the date upon which the entry expires
	 * @param signoutAction the action to perform on signout
	 * @return The cache entry for the identity
	 */
	public IdentityCacheEntry put( String serializedToken, JsaPrincipal identity, Date expiryAtDate, ISignoutAction signoutAction )
	{

		// A fresh entry is built on every call, and the one returned is the same instance handed
		// to the cache.
		IdentityCacheEntry entry = new IdentityCacheEntry( identity, expiryAtDate, signoutAction );
		super.cacheEntry( serializedToken,  entry );
		return entry;
	}

	
}
