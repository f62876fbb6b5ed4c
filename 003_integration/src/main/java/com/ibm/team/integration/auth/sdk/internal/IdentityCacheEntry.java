package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.ISignoutAction;
import com.ibm.team.integration.core.common.cache.AbstractCacheEntry;
import com.ibm.team.integration.core.common.cache.ICacheEntry;

import java.util.Date;

/**
 * Cache entry pairing a principal with an optional signout action. AbstractCacheEntry holds the
 * expiry.
 */
public final class IdentityCacheEntry extends AbstractCacheEntry 
{
	private final JsaPrincipal  _identity;
	private final ISignoutAction _signoutAction;
	
	/**
	 * Create a new identity cache entry
	 * @param identity The identity to be cached.
	 * @param expiryDate The date upon which this entry expires.
	 * @param signoutAction The action to perform on signout, or null for none.
	 */
	public IdentityCacheEntry( JsaPrincipal identity, Date expiryDate,
			ISignoutAction signoutAction )
	{
		super( expiryDate );
		
		_identity = identity;
		_signoutAction = signoutAction;
	}

	/**
	 * Get the identity that was cached.
	 * @return The <code>JsaPrincipal</code> that was cached.
	 */
	public JsaPrincipal getIdentity()
	{
		return _identity;
	}
	
	@Override
	public ICacheEntry newEntry() 
	{
		// The copy shares the same identity, expiry and signout action, so either entry signs out
		// the same principal.
		return new IdentityCacheEntry( _identity, getExpiration(), _signoutAction);
	}
	
	/**
	 * Perform the signout action with the identity associated with this cache entry.
	 */
	public void performSignoutAction()
	{
		// Does nothing when no action was given. The action always receives null as its second
		// argument.
		if(_signoutAction!=null)
			_signoutAction.signoutAction( _identity, null );
	}

}
