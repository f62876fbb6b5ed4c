/*
 * Hands out one IAuthenticator per servlet context path, created on first request and kept in a
 * static map until destroy shuts it down and removes it. Lookups read the concurrent map without
 * locking and take the shared lock only to create, so concurrent first calls for the same path
 * build a single instance. The map and lock are protected statics, so a subclass that adds its own
 * creation path fills the same cache. A nested builder collects authentication options and
 * captures them into a configuration object that later builder calls do not alter; the string
 * constants name configuration keys, one of them a servlet context attribute read during creation.
 */
package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.auth.sdk.internal.Authenticator;
import com.ibm.team.integration.auth.sdk.internal.AuthenticatorHelper;
import com.ibm.team.integration.auth.sdk.internal.LocalSessionStateProvider;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

public class AuthenticatorFactory {

	// Configuration keys
	// Servlet context attribute holding an ISessionStateProvider to use instead of the default one.
	public static final String SESSION_STATE_PROVIDER = "session_state_provider";
	// Use server certificate verification
	public static final String VERIFY_CERTIFICATES = "verify_certificates";
	// Suppress the certificate warning
	public static final String SUPPRESS_CERTIFICATE_WARNING = "suppress_certificate_warning";
	// Define the truststore location
	public static final String TRUST_STORE = "trust_store";
	// Define the keystore location
	public static final String KEY_STORE = "key_store";
	// Define the keystore password
	public static final String KEY_PASSWORD = "key_password";
	// Specifically define the trust strategy to use
	public static final String TRUST_STRATEGY = "trust_strategy";

	protected final static ILog _logger = Log.getLogger(AuthenticatorFactory.class);
	protected final static MessageBundle _messages = Messages.bundle;
	/**
	 * Guards creation and removal of map entries; because it is a shared static, every factory
	 * subclass serializes on the same monitor.
	 */
	protected static final Object lock = new Object();
	/**
	 * Keyed by getContextPath(), not by context instance, so two context instances that report the
	 * same path share one authenticator.
	 */
	protected static final Map<String, IAuthenticator> authenticatorMap = new ConcurrentHashMap<String, IAuthenticator>();

	/**
	 * Everything is static, so no instances are needed; the constructor stays protected only so
	 * subclasses can extend the factory.
	 */
	protected AuthenticatorFactory() { }

	/**
	 * Returns the authenticator cached for the servlet context's path, creating it on first use.
	 */
	public static IAuthenticator getAuthenticator(ServletContext _servletContext) throws AuthenticatorException 
	{
		String contextPath = _servletContext.getContextPath();
		// Fast path without the lock; the concurrent map lets this read run safely while another
		// thread is inserting.
		IAuthenticator authenticator = authenticatorMap.get(contextPath);
		
		if (authenticator == null)
		{
			synchronized (lock)
			{
				// Re-read under the lock, because another thread may have created the entry
				// between the first check and acquiring the lock; without this a second
				// authenticator would be built and would overwrite the first in the map.
				authenticator = authenticatorMap.get(contextPath);

				if (authenticator == null)
				{
					if (_logger.isDebugEnabled())
					{
						_logger.debug("Started creating an Authenticator with built-in http-client for servlet context \"%s\" (instance %d)", _servletContext.getContextPath(), System.identityHashCode(_servletContext));
					}
					// If creation throws, nothing is stored and the exception propagates, so the
					// next call for this path tries again.
					authenticator = createAuthenticator(_servletContext);
					authenticatorMap.put(contextPath, authenticator);
					if (_logger.isDebugEnabled())
					{
						_logger.debug("Finished creating an Authenticator with built-in http-client for servlet context \"%s\"", _servletContext.getContextPath());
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
	 * Shuts down and forgets the authenticator cached for the context's path, and does nothing
	 * when none is cached. The cast expects an Authenticator, which is what both factories shown
	 * here store.
	 */
	public static void destroy(ServletContext _servletContext)
	{
		synchronized (lock)
		{
			String contextPath = _servletContext.getContextPath();
			Authenticator authenticator = (Authenticator) authenticatorMap.get(contextPath);
			if (authenticator != null)
			{
				synchronized (lock)
				{
					_logger.debug("Removing Authenticator for servlet context \"%s\" (instance %d)", contextPath, System.identityHashCode(_servletContext));
					// Shutdown and removal both run while the lock is held, so a thread waiting to
					// create an authenticator for this path builds a fresh one only after the old
					// one has been shut down.
					authenticator.shutdown();
					authenticatorMap.remove(contextPath);
				}
			}
		}
	}

	
	/**
	 * Defaults: all protections off, LTPA unset (null), service name "jsa", setup user "ADMIN"
	 * with no roles, four default scopes, impersonation off, and challenge responses on. Each
	 * setter returns the builder so calls can be chained.
	 */
	public static class AuthenticatorConfigurationBuilder
	{
		private boolean protectWeb = false;
		private boolean protectBearer = false;
		private boolean protectBasic = false;
		private Set<String> protectLtpa = null;
		private String jsaServiceName = "jsa";
		private String setupUserId = "ADMIN";
		private String[] setupUserRoles = new String[0];
		private String[] scopes = {"openid", "general", "profile", "email"};
		private boolean permitImpersonation = false;
		private boolean produceResponseOnAuthorizationChallenge = true;

		public AuthenticatorConfigurationBuilder protectWeb(boolean _protectWeb)
		{
			protectWeb = _protectWeb;
			return this;
		}
		
		public AuthenticatorConfigurationBuilder protectBearer(boolean _protectBearer)
		{
			protectBearer = _protectBearer;
			return this;
		}

		public AuthenticatorConfigurationBuilder protectBasic(boolean _protectBasic)
		{
			protectBasic = _protectBasic;
			return this;
		}
		
		/**
		 * Stores the given LTPA token names, lower-cased, as an unmodifiable set.
		 * A null array leaves the current setting unchanged.
		 */
		public AuthenticatorConfigurationBuilder protectLtpa(String[] _ltpaTokenNames)
		{
			// A null array keeps the previous value, which is null by default. Every element must
			// be non-null, or toLowerCase throws. Locale.ENGLISH keeps lower-casing independent of
			// the server's default locale. Names that differ only in case collapse into one entry:
			// {"LtpaToken2", "ltpatoken2"} yields a set of size 1.
			if (_ltpaTokenNames != null)
			{
				final Set<String> ltpaTokenSet = new HashSet<String>();
				for (int i = 0; i < _ltpaTokenNames.length; i++)
				{
					ltpaTokenSet.add(_ltpaTokenNames[i].toLowerCase(Locale.ENGLISH));
				}
				// Wrapped as unmodifiable so that code holding the built configuration cannot add
				// or remove token names.
				protectLtpa = Collections.unmodifiableSet(ltpaTokenSet);
			}
			return this;
		}

		public AuthenticatorConfigurationBuilder jsaServiceName(String _jsaServiceName)
		{
			jsaServiceName = _jsaServiceName;
			return this;
		}

		public AuthenticatorConfigurationBuilder setupUserId(String _setupUserId)
		{
			// A null or "" argument leaves the current id unchanged, which is "ADMIN" unless it
			// was set before.
			if (_setupUserId != null && !_setupUserId.isEmpty())
			{
				setupUserId = _setupUserId;
			}
			return this;
		}

		public AuthenticatorConfigurationBuilder setupUserRoles(String[] _setupUserRoles)
		{
			// A null argument is ignored; a non-null array is stored as given, so passing an empty
			// array clears the roles.
			if (_setupUserRoles != null)
			{
				setupUserRoles = _setupUserRoles;
			}
			return this;
		}
		
		public AuthenticatorConfigurationBuilder permitImpersonation(boolean _permitImpersonation)
		{
			permitImpersonation = _permitImpersonation;
			return this;
		}

		/**
		 * Sets whether a response is produced when an authorization challenge occurs.
		 * @param _produceResponseOnAuthorizationChallenge
		 */
		public AuthenticatorConfigurationBuilder produceResponseOnAuthorizationChallenge(boolean _produceResponseOnAuthorizationChallenge)
		{
			produceResponseOnAuthorizationChallenge = _produceResponseOnAuthorizationChallenge;
			return this;
		}

		/**
		 * Sets the scopes as returned by <code>AuthenticatorHelper.checkScopeValidity</code>.
		 * @param _scopes An array of scopes.
		 * @throws AuthenticatorException 
		 */
		public AuthenticatorConfigurationBuilder setScopes(String[] _scopes) throws AuthenticatorException
		{
			// The field is assigned only if the helper returns normally; if it throws, the builder
			// keeps its previous scopes.
			this.scopes = AuthenticatorHelper.checkScopeValidity(_scopes);
			return this;
		}

		public IAuthenticator.IAuthenticationConfiguration build()
		{
			// Values are captured into finals used by the anonymous class, so setter calls made
			// after build() change only the builder's fields. The role and scope arrays and the
			// LTPA set are referenced here, not copied.
			final boolean _protectWeb = protectWeb;
			final boolean _protectBearer = protectBearer;
			final boolean _protectBasic = protectBasic;
			final Set<String> _protectLtpa = protectLtpa;
			final String _jsaServiceName = jsaServiceName;
			final String _setupUserId = setupUserId;
			final String[] _setupUserRoles = setupUserRoles;
			final String[] _scopes = scopes;
			final boolean _permitImpersonation = permitImpersonation;
			final boolean _produceResponseOnAuthorizationChallenge = produceResponseOnAuthorizationChallenge;
			
			return new IAuthenticator.IAuthenticationConfiguration() {

				@Override
				public boolean protectWeb() { 
					return _protectWeb; 
				}

				@Override
				public boolean protectBearer() {
					return _protectBearer; 
				}

				@Override
				public boolean protectBasic() {
					return _protectBasic; 
				}

				@Override
				public Set<String> protectLtpa() { 
					return _protectLtpa; 
				}

				@Override
				public String jsaServiceName() { 
					return _jsaServiceName; 
				}

				@Override
				public String setupUserId() { 
					return _setupUserId;
				}

				@Override
				public String[] setupUserRoles() { 
					return _setupUserRoles;
				}

				@Override
				public String[] getScopes() {
					return _scopes;
				}

				@Override
				public boolean permitImpersonation() {
					return _permitImpersonation;
				}

				@Override
				public boolean produceResponseOnAuthorizationChallenge() {
					return _produceResponseOnAuthorizationChallenge;
				}
			};
		}		
	}

	/**
	 * Creates an authenticator with the built-in HTTP client, using the servlet context's session state provider
	 * or a LocalSessionStateProvider if none is set.
	 */
	private static IAuthenticator createAuthenticator(ServletContext _servletContext) throws AuthenticatorException {
		// The attribute, when present, must be an ISessionStateProvider or the cast throws
		// ClassCastException; when it is absent, each new authenticator gets its own
		// LocalSessionStateProvider.
		ISessionStateProvider sessionTokenProvider = (ISessionStateProvider) _servletContext.getAttribute(SESSION_STATE_PROVIDER);
		if (sessionTokenProvider == null) {
			sessionTokenProvider = new LocalSessionStateProvider();
		}
		// Passes no HTTP client, unlike the subclass, which passes the caller's client; the debug
		// messages call this path the built-in http-client.
		return new Authenticator(_servletContext, null, sessionTokenProvider);
	}

}
