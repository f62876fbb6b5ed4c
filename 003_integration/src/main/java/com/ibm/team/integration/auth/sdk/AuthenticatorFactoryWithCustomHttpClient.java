/*
 * Builds the cached authenticator around a CloseableHttpClient supplied by the caller. It reuses
 * the parent's static map and lock, so the client is used only when no authenticator yet exists
 * for the context path; if either factory already created one, that instance is returned and the
 * given client goes unused.
 */
package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.auth.sdk.internal.Authenticator;
import com.ibm.team.integration.auth.sdk.internal.LocalSessionStateProvider;

import javax.servlet.ServletContext;

import org.apache.http.impl.client.CloseableHttpClient;

public class AuthenticatorFactoryWithCustomHttpClient extends AuthenticatorFactory {

	/**
	 * Adds nothing to the parent builder and only makes it available under this class's name.
	 */
	public static class AuthenticatorConfigurationBuilder extends AuthenticatorFactory.AuthenticatorConfigurationBuilder { }

	/**
	 * Returns the authenticator cached for the servlet context's path, creating it with the given HTTP client on first use.
	 */
	public static IAuthenticator getAuthenticator(ServletContext _servletContext, CloseableHttpClient _httpClient) throws AuthenticatorException 
	{
		String contextPath = _servletContext.getContextPath();
		// Same double-checked lookup as in the parent; a cached entry returns before _httpClient
		// is ever used.
		IAuthenticator authenticator = authenticatorMap.get(contextPath);
		
		if (authenticator == null)
		{
			synchronized (lock)
			{
				authenticator = authenticatorMap.get(contextPath);

				if (authenticator == null)
				{
					if (_logger.isDebugEnabled())
					{
						_logger.debug("Started creating an Authenticator with provided http-client for servlet context \"%s\"  (instance %d)", _servletContext.getContextPath(), System.identityHashCode(_servletContext));
					}
					authenticator = createAuthenticator(_servletContext, _httpClient);
					authenticatorMap.put(contextPath, authenticator);
					if (_logger.isDebugEnabled())
					{
						_logger.debug("Finished creating an Authenticator with provided http-client for servlet context \"%s\"", _servletContext.getContextPath());
					}
				}
			}
		}
		if (_logger.isDebugEnabled())
		{
			_logger.debug("Obtained an authenticator for the servlet context \"%s\"", _servletContext.getContextPath());
		}
		return authenticator;
	}

	/**
	 * @param _servletContext - Servlet context that may hold a session state provider
	 * @param _httpClient - Custom HTTP client to be used internally by the Authenticator
	 */
	protected static IAuthenticator createAuthenticator(ServletContext _servletContext, CloseableHttpClient _httpClient) throws AuthenticatorException {
		// Resolves the session state provider the same way as the parent factory; only the client
		// argument differs.
		ISessionStateProvider sessionTokenProvider = (ISessionStateProvider) _servletContext.getAttribute(SESSION_STATE_PROVIDER);
		if (sessionTokenProvider == null) {
			sessionTokenProvider = new LocalSessionStateProvider();
		}
		return new Authenticator(_servletContext, _httpClient, sessionTokenProvider);
	}

}
