/*
 * Authenticates servlet requests against an OAuth 2.0 / OpenID Connect authorization server and
 * manages the tokens the application later needs. A request is checked in a fixed order: an
 * existing JsaPrincipal, the jsa service's own callback traffic, a setup mode when client
 * parameters are missing, a Bearer or Basic Authorization header, LTPA cookies from non-browser
 * clients, and finally the JSA_SESSION_IDENTITY cookie. When none of these succeeds, a 401
 * challenge is written. Bearer tokens are checked by introspection, and Basic and LTPA credentials
 * by running the implicit flow server-side through its redirect chain. Browser sessions are
 * created by setIdentityFromAuthCodeFlow once the authorization code flow returns to the jsa
 * service. Endpoints come from the server's discovery document, fetched once into a lazily created
 * AuthenticatorHelper; results sit in expiring caches keyed by cookie, token or credential string,
 * with cookie sessions also written to an ISessionStateProvider.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorUtil;
import com.ibm.team.integration.auth.sdk.IAuthenticator;
import com.ibm.team.integration.auth.sdk.IAuthenticatorResponseWriter;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.auth.sdk.ISessionStateProvider;
import com.ibm.team.integration.auth.sdk.ISignoutAction;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.core.common.http.DateFormatterUtil;
import com.ibm.team.integration.core.common.http.JSONEntity;
import com.ibm.team.integration.core.common.http.UriUtil;
import com.ibm.team.integration.core.common.json.JSONArray;
import com.ibm.team.integration.core.common.json.JSONObject;
import com.ibm.team.integration.core.common.util.JWTTokenUtil;
import com.ibm.team.integration.core.common.util.JsaClaims;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;
import com.nimbusds.jose.JOSEException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.minidev.json.JSONValue;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * One instance serves all requests of an application, so every field below is shared between
 * threads. The caches, the lazily built AuthenticatorHelper, the coverage map and the functional
 * user token are each guarded either by volatile fields with double-checked locking or by one of
 * the lock objects declared here.
 */
public final class Authenticator implements IAuthenticator {
	
	/**
	 * Name of a system property read on each browser challenge; Boolean.getBoolean turns it into
	 * the "true" or "false" text substituted for %AUTH_JS_DEBUG% in challenge.html.
	 */
	private static final String AUTHENTICATOR_JS_DEBUG = "com.ibm.team.integration.auth.sdk.authJsDebug";
	
	/*
	 * A test flag to be used ONLY by the SDK unit test.
	 * Set the system property com.ibm.team.integration.sdk.test to "true" to turn on the flag for testing mode.
	 * This enables the methods that are for unit test only.
	 */
	public static final boolean testMode = Boolean.getBoolean("com.ibm.team.integration.sdk.test"); 
	
	/**
	 * Request attribute set on the request returned by setIdentityFromAuthCodeFlow, holding the
	 * return URI recovered from the state parameter so the caller knows where to send the browser
	 * next.
	 */
	public static final String REDIRECT_URI_ATTRIBUTE_NAME = "redirect_uri";
	/**
	 * Evaluates to "crypto_js=rollups%2Fsha256.js", a query parameter appended to the jsa callback
	 * URI so the challenge page can load its hashing script; requests carrying crypto_js to the
	 * jsa service skip authentication, which lets the unauthenticated page fetch it.
	 */
	private static final String Sha256Parameter = ("crypto_js=" + "rollups/sha256.js").replace("/", "%2F");
	/**
	 * Same pattern as the SHA-256 script parameter, evaluating to
	 * "crypto_js=components%2Fenc-base64-min.js" for the Base64 script used by the challenge page.
	 */
	private static final String EncBase64Parameter = ("crypto_js=" + "components/enc-base64-min.js").replace("/", "%2F");
	/**
	 * Set with path "/" each time an identity cookie authenticates successfully, and deleted
	 * whenever authentication state is cleared or the identity cookie turns out to be unknown.
	 */
	private static final String JSA_AUTH_COMPLETE_COOKIE = "JSA_AUTH_COMPLETE";
	
	/**
	 * Keys of request attributes holding Booleans that authenticate sets before any other step;
	 * processAuthentication and requestAuthorization unbox them directly, so both rely on
	 * authenticate having run first on the same request.
	 */
	public static final String REQUEST_FROM_BROWSER = "interal_request_from_browser";
	public static final String REQUEST_FROM_XHR = "internal_request_from_xhr";

	private static final ILog _logger = Log.getLogger(Authenticator.class);
	private static final MessageBundle _messages = Messages.bundle;
	
	/**
	 * Either the caller's client or one created from the servlet context; httpClientCloseable
	 * records which, so shutdown only closes a client this instance built itself.
	 */
	private final CloseableHttpClient httpClient;
	/**
	 * A single writer shared by all instances, used to write the JSON error bodies for 400, 401
	 * and 403 responses.
	 */
	private static final IAuthenticatorResponseWriter responseWriter = AuthenticatorUtil.getAuthenticatorResponseWriter();
	/**
	 * Null until the first successful discovery in initializeEndpoints; every method that calls
	 * authenticatorHelper directly relies on initializeParameters having succeeded before,
	 * otherwise it would dereference null.
	 */
	private volatile AuthenticatorHelper authenticatorHelper = null;
	
	/**
	 * Identity caches keyed respectively by identity cookie value, bearer token, encoded Basic
	 * credentials and LTPA "name=value" pair; entries are stored with an expiry date taken from
	 * the session length or token expiry.
	 */
	private IdentityForStringCache identityForCookieCache;
	private IdentityForStringCache identityForAccessTokenCache;
	private IdentityForStringCache identityForBasicCredsCache;
	private IdentityForStringCache identityForLtpaTokenCache;

	private final boolean httpClientCloseable;
	private final ServletContext servletContext;
	private final ISessionStateProvider sessionStateProvider;
	
	/**
	 * Zero forces the next updateCoverageMap call to fetch; clearApplicationAuthenticationState
	 * resets it to zero together with coverageMap under coverageLock.
	 */
	private volatile long coverageExpiryTime = 0l;
	/**
	 * Normalized URI prefixes, each ending in '/', replaced as a whole on every fetch and read
	 * only while coverageLock is held.
	 */
	private volatile URI[] coverageMap = null;
	private Object coverageLock = new Object();
	
	/**
	 * Lazily obtained by accessTokenAsFunctionalUser with double-checked locking on
	 * functionalUserAccessTokenLock; set back to null whenever authentication state is cleared, so
	 * the next call fetches a new one.
	 */
	private volatile AccessToken functionalUserAccessToken = null;
	private final Object functionalUserAccessTokenLock = new Object();
	/**
	 * Access tokens obtained through impersonation, keyed only by user id; filled by
	 * accessTokenAsUser under impersonationLock.
	 */
	private AccessTokenForStringCache impersonatedUserAccessTokenCache;
	private final Object impersonationLock = new Object();
	/**
	 * Serializes the read, compare and replace of the identity cookie session in
	 * setSessionForBasicCredentials and setIdentityFromAuthCodeFlow, so two concurrent sign-ins
	 * cannot both install a session for the same request cookie.
	 */
	private final Object authCodeFlowSessionLock = new Object();
	/**
	 * Makes the warning about unprotected setup access appear once per instance, however many
	 * requests pass through setup mode.
	 */
	private AtomicBoolean printedSetupWarning = new AtomicBoolean(false);
	/**
	 * URL-encodes and decodes with UTF-8; it is used for both layers of encoding in state and
	 * confirmation values, so encode and decode steps must stay paired.
	 */
	private URLCodec codec = new URLCodec("UTF-8");
	
	/**
	 * A null httpClient makes the instance build and own one; the five caches start empty and each
	 * gets its own named logger.
	 */
	public Authenticator(ServletContext servletContext, CloseableHttpClient httpClient, ISessionStateProvider sessionStateProvider) throws AuthenticatorException {
		if (httpClient == null) {
			this.httpClient = AuthenticatorHelper.createHttpClient(servletContext);
			this.httpClientCloseable = true;
		} else {
			this.httpClient = httpClient;
			this.httpClientCloseable = false;
		}
		this.servletContext = servletContext;
		this.identityForCookieCache = new IdentityForStringCache( Log.getLogger("Authenticator.identityForCookieCache") );
		this.identityForAccessTokenCache = new IdentityForStringCache( Log.getLogger("Authenticator.identityForAccessTokenCache") );
		this.identityForBasicCredsCache = new IdentityForStringCache( Log.getLogger("Authenticator.identityForBasicCredsCache") );
		this.identityForLtpaTokenCache = new IdentityForStringCache( Log.getLogger("Authenticator.identityForLtpaTokenCache") );
		this.impersonatedUserAccessTokenCache = new AccessTokenForStringCache( Log.getLogger("Authenticator.impersonatedUserAccessTokenCache") );
		this.sessionStateProvider = sessionStateProvider;
	}	
	
	/**
	 * Returns the request itself when the container already supplied a JsaPrincipal, a wrapper
	 * exposing the new principal on success, or null when authentication did not succeed; in that
	 * case a challenge or error may already have been written to the response, depending on
	 * configuration.
	 */
	@Override
	public HttpServletRequest authenticate(HttpServletRequest request,
			HttpServletResponse response,
			IAuthenticationConfiguration authConfig) throws AuthenticatorException {
		Principal userPrincipal = request.getUserPrincipal();
		if (userPrincipal != null && userPrincipal instanceof JsaPrincipal) {
			return request;
		}
		String userAgentHeader = request.getHeader("User-Agent");
		// Anything whose User-Agent starts with "Mozilla" or "Opera" counts as a browser; for
		// example, "curl/8.0" or a missing header gives false, so the LTPA cookie path and the
		// non-browser challenge form apply.
		boolean browserRequest = ( userAgentHeader != null && (userAgentHeader.startsWith("Mozilla") || userAgentHeader.startsWith("Opera")) );
		request.setAttribute(REQUEST_FROM_BROWSER, browserRequest);
		if (browserRequest) {
			String xRequestedWithHeader = request.getHeader("X-Requested-With");
			boolean isXhrRequest = xRequestedWithHeader != null && xRequestedWithHeader.equals("XMLHttpRequest");
			/*
			 *  We use the above heuristic to determine if this request was caused directly by the browser
			 *  or by an XMLHttpRequest. This is important information for later responding, since we might want
			 *  to direct the browser to a page redirect if the request was triggered by the browser.
			 */
			request.setAttribute(REQUEST_FROM_XHR, isXhrRequest);
		} else {
			// Setting false explicitly keeps both attributes present on every request, because
			// later code unboxes them without a null check.
			request.setAttribute(REQUEST_FROM_XHR, false);
		}
		// The outcome depends entirely on internalAuthenticate; the attributes above must be in
		// place before this call.
		IJsaPrincipal authenticatedUser = internalAuthenticate(request, response, authConfig);
		if (authenticatedUser != null) {
			return new AuthenticatedHttpRequest(request, authenticatedUser); // wrap request to return authenticated user information
		}
		return null;
	}

	/**
	 * Only acts on a JsaPrincipal that is not the setup user: it sends a 303 to the authorization
	 * endpoint with prompt=none and the principal's id token as hint. The server then answers the
	 * jsa service with either a code or error=login_required, which setIdentityFromAuthCodeFlow
	 * handles. For any other principal, or none, the response is left untouched.
	 */
	@Override
	public void requestAuthenticationCheck(HttpServletRequest request,
			HttpServletResponse response,
			IAuthenticationConfiguration authConfig) throws AuthenticatorException {
		Principal userPrincipal = request.getUserPrincipal();
		if (userPrincipal != null && userPrincipal instanceof JsaPrincipal) {
			JsaPrincipal authenticatedUser = (JsaPrincipal) userPrincipal;
			if (authenticatedUser.isSetupUser()) {
				return;
			} else {
				String clientId = authenticatedUser.getAccessToken().getClientId();
				String signinCallBack = UriUtil.getAbsoluteContextUri(request, authConfig.jsaServiceName());
				String idToken = authenticatedUser.getIdToken();
				String nonce = UUID.randomUUID().toString();
				String scopes = AuthenticatorHelper.serializeScopes(authenticatedUser.getAccessToken().getScope());
				boolean impersonation = authenticatedUser.getAccessToken().isImpersonationPermitted();
				// A fresh CSRF cookie is set and only its hash goes into the state as
				// security_token1; security_token2 is the literal "none" and there is no return
				// entry, so parseStateParameter skips its return-URI hash check and only the CSRF
				// match applies.
				String csrfCookie = setCsrfCookie(response);
				String hashedCsrfCookie = hashValue(csrfCookie);
				String state = String.format("security_token1=%s&security_token2=none&scope=%s&impersonation=%s", hashedCsrfCookie, scopes, String.valueOf(impersonation));
				// Requires endpoints to have been discovered already, which holds once the
				// principal exists because authentication goes through initializeParameters.
				final String authorizeEndpoint = authenticatorHelper.getEndPoint("authorization_endpoint");
				try {
					// Every value is URL-encoded so that the state, which itself contains '&' and
					// '=', arrives as a single parameter.
					String authRequestUriValue = String.format("%s?response_type=code&prompt=none&client_id=%s&state=%s&scope=%s&redirect_uri=%s&id_token_hint=%s&nonce=%s", authorizeEndpoint, 
							 codec.encode(clientId), codec.encode(state),codec.encode(scopes), codec.encode(signinCallBack), codec.encode(idToken), codec.encode(nonce) );
					
					response.setStatus(HttpServletResponse.SC_SEE_OTHER);
					response.setHeader("Location", authRequestUriValue);
				} catch (EncoderException e) {
					IMessage msg = _messages.message("Authenticator.SdkError");
					throw new AuthenticatorException( msg, "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
				}								
			}
		}
	}

	/**
	 * Returns a setup principal without contacting any server in two cases: the request is jsa
	 * service callback traffic, or the client parameters are incomplete. Otherwise it delegates to
	 * processAuthentication with the client id, secret and authorization server URL taken from the
	 * servlet context.
	 */
	private IJsaPrincipal internalAuthenticate(HttpServletRequest request,
			HttpServletResponse response,
			IAuthenticationConfiguration authConfig) throws AuthenticatorException {

		if (_logger.isDebugEnabled()) {
			_logger.debug("Attempting to authenticate request \"%s\"", request.getRequestURL().toString()); //$NON-NLS-1$
		}
		
		// A missing jsa service name is a configuration error and always raises a 500 before any
		// other check.
		if (authConfig.jsaServiceName() == null) {
			IMessage msg = _messages.message("SSOSDK.ApplicationError"); //$NON-NLS-1$
			throw new AuthenticatorException(msg, "missing_jsa_service_name", HttpServletResponse.SC_INTERNAL_SERVER_ERROR); //$NON-NLS-1$
		}
		
		if (isJsaServiceWhichSkipsAuthentication(request, authConfig.jsaServiceName())) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("The request \"%s\" is permitted through because it identified as accessing the jsa service in a certain capacity", request.getRequestURL().toString()); //$NON-NLS-1$
			}
			return new JsaPrincipal(authConfig.setupUserId(), authConfig.setupUserRoles());
		}
		
		// Passing true means missing client parameters yield null instead of an exception, which
		// puts the application into setup mode where every request is accepted as the setup user.
		String[] clientIdSecretAndAuthUrl = initializeParameters(true);
		if (clientIdSecretAndAuthUrl == null) {
			// getAndSet(true) returns false only to the first caller, so the warning is logged
			// once even under concurrent requests.
			if (! printedSetupWarning.getAndSet(true)) {
				IMessage unprotectedAccessToSetupService = _messages.message("Authenticator.UnprotectedAccessToSetup");
				_logger.warn(unprotectedAccessToSetupService);
			}
			return new JsaPrincipal(authConfig.setupUserId(), authConfig.setupUserRoles());
		}
		
		// May be null when the servlet context has no group_roles_mapping attribute; it is passed
		// through unchanged to the principals built later.
		Map<String, String[]> groupRolesMap = getGroupRolesMap();
	
		if (_logger.isDebugEnabled()) {
			_logger.debug("Authenticating request \"%s\"", request.getRequestURL().toString()); //$NON-NLS-1$
		}
		
		IJsaPrincipal authenticatedUser = processAuthentication(request, response, authConfig, clientIdSecretAndAuthUrl[0], clientIdSecretAndAuthUrl[1], clientIdSecretAndAuthUrl[2], groupRolesMap);

		if (_logger.isDebugEnabled()) {
			if (authenticatedUser != null) {
				_logger.debug("Request \"%s\" authenticated for user \"%s\"", //$NON-NLS-1$
						request.getRequestURL().toString(),
						authenticatedUser.getUserId());
			} else {
					_logger.debug("Request \"%s\" failed to authenticate", //$NON-NLS-1$
						request.getRequestURL().toString());
			}
		}

		return authenticatedUser;
	}
	
	/**
	 * Reads the "client_parameters" map from the servlet context and returns {client_id,
	 * client_secret, auth_url}. With setupPermitted true, a missing attribute or any missing entry
	 * returns null; with false, each case throws a 500 with its own error code. A value that is
	 * not a Map throws in both modes. On success, endpoint discovery is triggered first.
	 */
	protected String[] initializeParameters(boolean setupPermitted) throws AuthenticatorException {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Initializing and verifying Authenticator client parameters "); //$NON-NLS-1$
		}
		Object clientParametersAsObject = servletContext.getAttribute("client_parameters"); //$NON-NLS-1$
		if (clientParametersAsObject == null) {
			if (setupPermitted) {
				return null;
			}
			String developerMessage = String.format("The servlet context is missing the required attribute \"%s\"", "client_parameters");
			IMessage msg = _messages.message("SSOSDK.ApplicationError"); //$NON-NLS-1$
			throw new AuthenticatorException( msg, "_missing_client_parameters", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, developerMessage, false);
		} else if ( ! (clientParametersAsObject instanceof Map<?,?>) ) {
			IMessage msg = _messages.message("SSOSDK.ApplicationError"); //$NON-NLS-1$
			String devMessage = String.format("The servlet context has attribute \"%s\", but it does not have the type \"java.util.Map\"",
					"client_parameters");
			throw new AuthenticatorException( msg, "client_parameters_not_map", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage );
		}
		// Unchecked cast: the map's values are read as Strings, so a value of another type would
		// fail with a ClassCastException on the assignments below.
		Map<String, String> clientParameters = (Map<String, String>) clientParametersAsObject;
		String clientId = clientParameters.get("client_id");
		String clientSecret = clientParameters.get("client_secret");
		String authUrl = clientParameters.get("auth_url");
		if (clientId == null) {
			if (setupPermitted) {
				return null;
			}
			String developerMessage = String.format("The provided client parameters are missing an entry for \"%s\"", "client_id");
			IMessage msg = _messages.message("SSOSDK.ApplicationError"); //$NON-NLS-1$
			throw new AuthenticatorException( msg, "_client_parameters_without_client_id", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, developerMessage, true);
		}
		if (clientSecret == null) {
			if (setupPermitted) {
				return null;
			}
			String developerMessage = String.format("The provided client parameters are missing an entry for \"%s\"", "client_secret");
			IMessage msg = _messages.message("SSOSDK.ApplicationError"); //$NON-NLS-1$
			throw new AuthenticatorException( msg, "_client_parameters_without_client_secret", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, developerMessage, true);
		}
		if (authUrl == null) {
			if (setupPermitted) {
				return null;
			}
			String developerMessage = String.format("The provided client parameters are missing an entry for \"%s\"", "auth_url");
			IMessage msg = _messages.message("SSOSDK.ApplicationError"); //$NON-NLS-1$
			throw new AuthenticatorException( msg, "_client_parameters_without_auth_url", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, developerMessage, true);
		}
		// Has a side effect on the first successful call only: the discovery document is fetched
		// and authenticatorHelper is created; later calls return immediately.
		initializeEndpoints(authUrl);
		return new String[]{clientId, clientSecret, authUrl};
	}
	
	/**
	 * True only when the request targets the jsa service itself and carries one of crypto_js,
	 * error, code or id_token; these are the script loads and authorization server callbacks that
	 * must reach the jsa service before any user is known.
	 */
	private boolean isJsaServiceWhichSkipsAuthentication(HttpServletRequest request, String jsaServiceName) {
		_logger.debug("provided jsa service name: %s", jsaServiceName);  //$NON-NLS-1$
		String servletPath = request.getServletPath();
		_logger.debug("ServletPath: %s", servletPath);  //$NON-NLS-1$
		/* If the servlet handles one or more sub directories, the servlet path is empty,
		 * so the path info is used instead.
		 */
		if (servletPath.isEmpty()) {
			// When the servlet is mapped to a path pattern, the servlet path is empty and the
			// service name shows up in the path info instead.
			servletPath = request.getPathInfo();
			_logger.debug("Adjusted ServletPath: %s", servletPath); //$NON-NLS-1$
		}
		
		// Drops the first character, assumed to be '/', and trims; for example "/signin " becomes
		// "signin", which is then compared exactly with the configured service name.
		String servletPathWithoutStartingSlash = servletPath.isEmpty() ? "" : servletPath.substring(1, servletPath.length()).trim();
		_logger.debug("ServletPath without slash: %s", servletPathWithoutStartingSlash); //$NON-NLS-1$

		boolean isJsaService = (jsaServiceName != null && servletPathWithoutStartingSlash.equals(jsaServiceName));
		_logger.debug("Determined to be jsa service: %s", isJsaService); //$NON-NLS-1$
				
		if (isJsaService) {
			/* Requests to the jsa service that load the crypto scripts or carry the
			 * authorization server's callback parameters pass without authentication.
			 */
			String cryptoJsParameter = request.getParameter("crypto_js");
			if (cryptoJsParameter != null) {
				return true;
			}
			String errorParameter = request.getParameter("error");
			if (errorParameter != null) {
				return true;
			}
			String codeParameter = request.getParameter("code");
			if (codeParameter != null) {
				return true;
			}
			String idTokenParameter = request.getParameter("id_token");
			if (idTokenParameter != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Double-checked locking on this with a volatile field: the discovery request runs under the
	 * lock only while the helper is still null. If getEndpoints throws, the field stays null and
	 * the next call retries. Any call that returns normally returns true.
	 */
	protected boolean initializeEndpoints(String authUrl) throws AuthenticatorException {
		AuthenticatorHelper _authenticatorHelper = authenticatorHelper;
		if ( _authenticatorHelper == null) {
			synchronized (this) {
				_authenticatorHelper = authenticatorHelper;
				if ( _authenticatorHelper == null) { 
					Map<String, String> endPointMap = getEndpoints(authUrl);
					// The helper is fully constructed before the volatile write, so threads that
					// read a non-null authenticatorHelper without locking see a complete object.
					_authenticatorHelper = authenticatorHelper = new AuthenticatorHelper(endPointMap);
				}
			}
		}
		if (_authenticatorHelper != null) {
			return true;
		}
		return false;
	}
	

	/**
	 * Runs one request with a fresh, empty cookie store, so no cookies carry over from one call to
	 * the authorization server to the next. The handler must read the entity before returning,
	 * because the response is closed in finally. Protocol and I/O failures, including IOExceptions
	 * raised by the handler, become 500 AuthenticatorExceptions; AuthenticatorExceptions from the
	 * handler pass through unchanged.
	 */
	private <T> T execute(HttpUriRequest uriRequest, IResponseHandler<T> responseHandler) throws AuthenticatorException {
		CloseableHttpResponse response = null;
		try {
			HttpClientContext httpClientContext = HttpClientContext.create();
			httpClientContext.setCookieStore(new BasicCookieStore());
			response = this.httpClient.execute(uriRequest, httpClientContext);
			return responseHandler.handle(response);
		} catch (ClientProtocolException e) {
			IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException"); //$NON-NLS-1$
			throw new AuthenticatorException(msg, "_http_client_protocol_exception", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		} catch (IOException e) {
			IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException"); //$NON-NLS-1$
			throw new AuthenticatorException(msg, "_http_client_io_exception", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		} finally {
			HttpClientUtils.closeQuietly(response);
		}
	}
	
	
	/**
	 * Fetches the OpenID discovery document by appending "/.well-known/openid-configuration" to
	 * authUrl; for an authUrl A the request goes to A/.well-known/openid-configuration. The parsed
	 * JSON object itself is returned as the endpoint map. A malformed URL gives a 500; an
	 * unreadable, empty or non-200 answer gives a 502.
	 */
	public Map<String,String> getEndpoints(final String authUrl) throws AuthenticatorException {

		_logger.debug("Entering getEndpoints"); //$NON-NLS-1$

		if (authUrl == null) {
			IMessage msg = _messages.message("Authenticator.SdkError"); //$NON-NLS-1$
			String developerMessage = String.format("The authorization server url cannot possibly be null at this point");
			throw new AuthenticatorException(msg, "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, developerMessage); //$NON-NLS-1$
		}
		
		final URI discoveryUrl;
		try {
			discoveryUrl = new URI(new StringBuilder(authUrl).append("/.well-known/openid-configuration").toString()); //$NON-NLS-1$
		} catch (URISyntaxException e) {
			IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", authUrl); //$NON-NLS-1$
			String developerMessage = String.format("The authorization discovery url \"%s\" has syntactic problems", new StringBuilder(authUrl).append("/.well-known/openid-configuration").toString());
			throw new AuthenticatorException(msg, "_invalid_auth_server_url", HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e, developerMessage); //$NON-NLS-1$			
		}

		final HttpGet request = new HttpGet(discoveryUrl);
		request.setHeader("Accept", "application/json");

		return execute(request, new IResponseHandler<Map<String,String>>() {
			@Override
			public Map<String,String> handle(HttpResponse response)
					throws AuthenticatorException {
				int status = response.getStatusLine().getStatusCode();
				if (status == HttpServletResponse.SC_OK) {
					JSONObject result;
					try {
						result = JSONEntity.getJSONObject(response);
					} catch (IOException e) {
						IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", authUrl); //$NON-NLS-1$
						String developerMessage = String.format("The authorization discovery url \"%s\" is producing an IOException", new StringBuilder(authUrl).append("/.well-known/openid-configuration").toString());
						throw new AuthenticatorException(msg,
								"_invalid_auth_server_url", HttpServletResponse.SC_BAD_GATEWAY,e, developerMessage); //$NON-NLS-1$
					}
					
					// An empty document is rejected as well, since later calls to getEndPoint
					// would find no endpoints in it.
					if (result == null || result.size() == 0) {
						IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", authUrl); //$NON-NLS-1$
						String developerMessage = String.format("The authorization discovery url \"%s\" is not returning entries", new StringBuilder(authUrl).append("/.well-known/openid-configuration").toString());
						throw new AuthenticatorException(msg,
								"_invalid_auth_server_url", HttpServletResponse.SC_BAD_GATEWAY, developerMessage); //$NON-NLS-1$
					}
					_logger.debug("Result from discovery service \"%s\": %s", discoveryUrl, result); //$NON-NLS-1$
					return result;
				} else {
					IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", authUrl); //$NON-NLS-1$
					// Error bodies are read as JSON with "error" and "error_description" fields,
					// which only feed the developer message.
					JSONObject errorResponse = AuthenticatorUtil.getJSONResponse(response);
					String _errorCode = (String) errorResponse.get("error");
					String _errorDescription = (String) errorResponse.get("error_description");
					String developerMessage = String.format("The authorization discovery url \"%s\" is not returning an expected response. It has error code %s and description \"%s\"", new StringBuilder(authUrl).append("/.well-known/openid-configuration").toString(), _errorCode, _errorDescription);
					throw new AuthenticatorException(msg,
							"_invalid_auth_server_url", HttpServletResponse.SC_BAD_GATEWAY, developerMessage); //$NON-NLS-1$
				}
				
			}
		});
	}
	
	/**
	 * Returns null before discovery has happened, instead of failing.
	 */
	public String getEndpoint(String key) {
		if( authenticatorHelper == null) {
			return null;
		}
		return authenticatorHelper.getEndPoint(key);
	}
	
	/**
	 * A cached principal for the token is returned without contacting the server. Otherwise the
	 * token goes to the introspection endpoint: active, bearer-type tokens with the general scope
	 * yield a principal cached under the token until the token's own expiry time. Inactive or
	 * non-bearer tokens give a 401 challenge, a missing general scope a 403; both return null.
	 */
	private IJsaPrincipal checkBearerAccess(final String accessToken,
			final HttpServletRequest incomingRequest, final HttpServletResponse incomingResponse, final IAuthenticationConfiguration authConfig, 
			String clientId, final String clientSecret, final String authUrl, final Map<String, String[]> groupRolesMap) throws AuthenticatorException{

		IdentityCacheEntry identityCacheEntry = identityForAccessTokenCache.get(accessToken);
		if (identityCacheEntry != null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Found accessToken in the cache"); //$NON-NLS-1$
			}
			return identityCacheEntry.getIdentity();
		}
		
		final HttpGet introspectionRequest = authenticatorHelper.getIntrospectionRequest(clientId, clientSecret, accessToken);
		
		return execute(introspectionRequest, new IResponseHandler<IJsaPrincipal>() {

			@Override
			public IJsaPrincipal handle(HttpResponse introspectionResponse)
					throws AuthenticatorException, IOException {
				int status = introspectionResponse.getStatusLine().getStatusCode();
				if (status == HttpServletResponse.SC_OK) {
					// The entity is read fully here, inside the handler, before execute closes the
					// response.
					JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(introspectionResponse.getEntity())));
					// Only a missing "active" field raises the 502 here; the Boolean cast below
					// assumes the field has that type.
					Object activeObject = jsonObject.get("active");
					if (activeObject == null && ! (activeObject instanceof Boolean)) {
						IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
						String devMessage = "The authorization server's introspection endpoint is not setting an 'active' parameter of type Boolean";
						throw new AuthenticatorException(msg, "unexpected_introspection_endpoint_response", HttpServletResponse.SC_BAD_GATEWAY, devMessage);
					}
					boolean active = (Boolean) activeObject;
					if ( ! active ) {
						invalidBearerTokenRequest (incomingRequest, incomingResponse, authConfig, authUrl);
						return null;
					}
					String bearerType = (String) jsonObject.get("token_type");
					if (bearerType != null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH))) {
						String subject = (String) jsonObject.get("sub");
						JSONArray groupIds = (JSONArray) jsonObject.get("groupIds");
						String grantType = (String) jsonObject.get("grant_type");
						boolean isFunctionalUser = false;
						// For client-credentials tokens, functional_user_id and
						// functional_user_groupIds replace the subject and groups when the server
						// provides them, and the principal is marked as a functional user.
						if (grantType != null && "client_credentials".equals(grantType)) {
							isFunctionalUser = true;
							String functionalUserId = (String) jsonObject.get("functional_user_id");
							JSONArray functionalUserGroups =  (JSONArray) jsonObject.get("functional_user_groupIds");
							if (functionalUserId != null) {
								subject = functionalUserId;
							}
							if (functionalUserGroups != null) {
								groupIds = functionalUserGroups;
							}
						}
						String authorizingClientId = (String) jsonObject.get("client_id");
						// Introspection gives "exp" in seconds since the epoch; for example, an
						// exp of 1,000 becomes 1,000,000 ms, the unit used by Date and
						// AccessToken.
						long expiryTimeInSeconds = (Long) jsonObject.get("exp");
						long expiryTimeInMs = expiryTimeInSeconds * 1000l;
						String scope = (String) jsonObject.get("scope");
						boolean[] retrievedScope= null;
						if (scope != null)  {
							retrievedScope = AuthenticatorHelper.parseScopes(scope);
						}
						// Index 1 of the parsed scope array is the general scope; without it the
						// token is refused even though it is active.
						if (retrievedScope != null && retrievedScope[1]) { // general scope is set
							final JsaPrincipal principal = new JsaPrincipal(accessToken, expiryTimeInMs, subject, groupIds, Authenticator.this, clientId, clientSecret, authConfig.permitImpersonation(), retrievedScope, groupRolesMap, authorizingClientId, isFunctionalUser);
							// The cache entry expires together with the token, so a cached token
							// is not introspected again before that date.
							identityForAccessTokenCache.put(accessToken, principal, new Date( principal.getAccessToken().getExpiryTime() ), null);
							return principal;
						} else {
							if (_logger.isDebugEnabled()) {
								_logger.debug("The accessToken is missing the general scope"); //$NON-NLS-1$
							}
							String devMessage = String.format("Your request is attempting to gain access to an application with a Bearer token, but the token has insufficient access rights.");
							String devExplanation =  "If an application is using a Bearer token to gain access to an application, the token needs to have at least the \"general\" scope.";
							// When the configuration does not ask for challenge responses, nothing
							// is written and the method just returns null, leaving the response to
							// the caller.
							if (authConfig.produceResponseOnAuthorizationChallenge()) {
								AuthenticatorHelper.setWWWAuthenticateHeaders(incomingResponse, "insufficient_scope", null, authUrl, authConfig, false);
								responseWriter.sendError(incomingRequest, incomingResponse, HttpServletResponse.SC_FORBIDDEN,"_missing_general_scope", devMessage, devExplanation, null ); //$NON-NLS-1$
								
								if (_logger.isDebugEnabled()) {
									StringBuilder msg = new StringBuilder();
									msg.append("Returned status ");
									msg.append(HttpServletResponse.SC_FORBIDDEN);
									msg.append("with WWW-Authenticate error code ");
									msg.append("insufficient_scope");
									msg.append(" and body (json) error code ");
									msg.append("_missing_general_scope");
									msg.append("\n");
									msg.append("message : ");
									msg.append(devMessage);
									msg.append("\n");
									msg.append("explanation : ");
									msg.append(devExplanation);
									msg.append("\n");
									_logger.debug(msg.toString());
								}

							} else if (_logger.isDebugEnabled()) {
								StringBuilder msg = new StringBuilder();
								msg.append("No Response has been written, but a 403 challenge is encountered");
								msg.append("message : ");
								msg.append(devMessage);
								msg.append("\n");
								msg.append("explanation : ");
								msg.append(devExplanation);
								msg.append("\n");
								_logger.debug(msg.toString());
							}
						}
					} else {
						if (_logger.isDebugEnabled()) {
							_logger.debug("The bearer access request has an accessToken which is not of the bearer type, but instead of type %s", bearerType);
						}
						invalidBearerTokenRequest (incomingRequest, incomingResponse, authConfig, authUrl);
						return null;
					}
				} else {
					throwUnexpectedResponseTypeError(introspectionResponse, "unexpected_introspection_endpoint_response");
				}
				// Reached after the 403 path; the non-200 branch never gets here because
				// throwUnexpectedResponseTypeError always throws.
				return null;
			}

		});
	}
	
	/**
	 * Always throws a 502 whose developer message is built from the error and error_description
	 * parameters of the incoming callback request, not from any server response.
	 */
	private void throwUnexpectedResponseTypeErrorForBearer(HttpServletRequest request, String errorCode) throws AuthenticatorException {
		String error = request.getParameter("error");
		String errorDescription = request.getParameter("error_description");
		String developerMessage = String.format("Bearer response with ErrorCode: %s, ErrorDescription: %s", error, errorDescription ); //$NON-NLS-1$
		IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
		throw new AuthenticatorException(msg, errorCode, HttpServletResponse.SC_BAD_GATEWAY, developerMessage);
	}
	
	
	/**
	 * Always throws; this form reads the JSON body itself when the response declares a JSON
	 * content type.
	 */
	private void throwUnexpectedResponseTypeError(HttpResponse response, String errorCode) throws AuthenticatorException {
		throwUnexpectedResponseTypeError(response, errorCode, null);
	}
	
	/**
	 * Always throws a 502 with the given error code and a developer message made of the status
	 * and, when available, the JSON error and description or the content type. Callers that
	 * already read the body pass it as providedJsonObject, since an entity stream can only be
	 * consumed once.
	 */
	private void throwUnexpectedResponseTypeError(HttpResponse response, String errorCode, JSONObject providedJsonObject) throws AuthenticatorException {
		Header contentTypeHeader = response.getFirstHeader("Content-Type");
		String developerMessage = null;
		if (contentTypeHeader != null && contentTypeHeader.getValue().startsWith("application/json")) {
			JSONObject jsonObject;
			if (providedJsonObject == null) {
				try {
					jsonObject = JSONEntity.getJSONObject(response);
				} catch (IOException e) {
					IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException"); //$NON-NLS-1$
					throw new AuthenticatorException(msg, "_http_client_io_exception", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);	
				}
			} else {
				jsonObject = providedJsonObject;
			}
			
			if (jsonObject != null) {
				String _errorCode = (String) jsonObject.get("error");
				String _errorDescription = (String) jsonObject.get("error_description");
				developerMessage = String.format("Status: %s, ErrorCode: %s, ErrorDescription: %s", response.getStatusLine().getStatusCode(), _errorCode, _errorDescription);
			} else {
				developerMessage = String.format("Status: %s,  ContentType: %s, No Json body", response.getStatusLine().getStatusCode(), contentTypeHeader.getValue());				
			}
		} else if (contentTypeHeader != null) {
			developerMessage = String.format("Status: %s, ContentType: %s", response.getStatusLine().getStatusCode(), contentTypeHeader.getValue());			
		} else {
			developerMessage = String.format("Status: %s, No ContentType", response.getStatusLine().getStatusCode());			
		}
		IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
		throw new AuthenticatorException(msg, errorCode, HttpServletResponse.SC_BAD_GATEWAY, developerMessage);
	}
	
	
	/**
	 * The encoded form serves both as the key of identityForBasicCredsCache and as the value of
	 * the Authorization header sent to the identity provider during the implicit flow.
	 */
	public static final class BasicCredentials implements IImplicitCredentials {
		private final String userId, password;
		private final String encodedBasicCreds;
		public BasicCredentials(String userId, String password) {
			this.userId = userId;
			this.password = password;
			this.encodedBasicCreds = AuthenticatorUtil.createEncodedBasicCredentials(userId, password);
		}
		public String getUserId() {
			return userId;
		}
		public String getPassword() {
			return password;
		}
		public String getEncodedBasicCreds() {
			return encodedBasicCreds;
		}
	}
	
	/**
	 * Combines cookie name and value into "name=value", for example "K" and "v" give "K=v". The
	 * pair is both the LTPA cache key and the Cookie header sent to the identity provider;
	 * String.valueOf turns a null name into "null".
	 */
	public static final class LtpaCredentials implements IImplicitCredentials {
		private final String ltpaTokenPair;
		public LtpaCredentials(String tokenKey, String tokenPair) {
			this.ltpaTokenPair = new StringBuilder(String.valueOf(tokenKey)).append("=").append(tokenPair).toString();
		}
		public String getLtpaTokenPair() {
			return ltpaTokenPair;
		}
	}
	
	/**
	 * Under authCodeFlowSessionLock, reuses the session behind the request's identity cookie only
	 * when it belongs to the same user id and returns that older principal. Otherwise it drops any
	 * previous session state and issues a new identity cookie bound to the given principal until
	 * expiryTime. The old cookie is not explicitly deleted here because the new cookie of the same
	 * name replaces it.
	 */
	private JsaPrincipal setSessionForBasicCredentials(HttpServletRequest request,
			HttpServletResponse response, final JsaPrincipal jsaPrincipal,
			Date expiryTime, String clientSecret, Map<String, String[]> groupRolesMap) throws AuthenticatorException {
		synchronized (authCodeFlowSessionLock) {
			String identityCookie = getIdentityCookieValue(request);
			JsaPrincipal oldJsaPrincipal = (identityCookie == null ? null : getJsaPrincipalForIdentity(identityCookie, clientSecret, groupRolesMap));
			if ( oldJsaPrincipal == null || ( ! oldJsaPrincipal.getUserId().equals(jsaPrincipal.getUserId()) ) ) {
				if (identityCookie != null) {
					clearApplicationAuthenticationState(response, identityCookie, false);
				}
				final String newIdentityCookie = setIdentityCookie(response);
				setJsaPrincipalForIdentity(newIdentityCookie, jsaPrincipal, null, expiryTime );				
				return jsaPrincipal;
			} else {
				return oldJsaPrincipal;
			}
		}
	}
	
	/**
	 * Basic credentials first check the request's identity cookie session: an existing auth-code
	 * session is an error, and a session of another user is dropped. Then the Basic and LTPA
	 * caches are consulted. On a miss, the implicit flow is run server-side and the tokens in the
	 * final redirect fragment become a principal. Basic results are cached and bound to an
	 * identity cookie session; LTPA results are only cached.
	 */
	private IJsaPrincipal checkImplicitAccess(final IImplicitCredentials implicitCredentials,
			final HttpServletRequest incomingRequest, final HttpServletResponse incomingResponse, final IAuthenticationConfiguration  authConfig, 
			final String clientId, String clientSecret, final String authUrl, final Map<String,String[]> groupRolesMap) throws AuthenticatorException {
		if (implicitCredentials instanceof BasicCredentials) {
			final BasicCredentials basicCredentials = (BasicCredentials) implicitCredentials;
			String identityCookie = getIdentityCookieValue(incomingRequest);
			if (identityCookie != null) {
				JsaPrincipal existingPrincipal = getJsaPrincipalForIdentity(identityCookie, clientSecret, groupRolesMap);
				
				// A browser that already holds an auth-code session may not switch to Basic
				// credentials; the request fails with a 500 instead of replacing the session.
				if (existingPrincipal != null && existingPrincipal.getUserAuthenticationType().equals(IJsaPrincipal.AuthenticationType.AUTH_CODE)) {
					IMessage msg = _messages.message("SSOSDK.ApplicationError");
					String devMessage = String.format("There was an auth code web session in progress, but somehow the same agent with the session cookie is now wanting to bypass this session with basic authentication. This mix of authentication flows is not permitted.");    
					throw new AuthenticatorException(msg, "mixing_auth_code_and_implicit_flow", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage);
				}
				
				// Drop the state of an existing session of another user but keep the identity cookie.
				if (existingPrincipal == null || !existingPrincipal.getUserId().equals(basicCredentials.getUserId())) {
					clearApplicationAuthenticationState(incomingResponse, identityCookie, false);
				}
				// fall through
			}
			IdentityCacheEntry identityCacheEntry = identityForBasicCredsCache.get(basicCredentials.getEncodedBasicCreds());
			if (identityCacheEntry != null) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Found basic creds for user %s in the cache", basicCredentials.getUserId()); //$NON-NLS-1$
				}
				JsaPrincipal jsaPrincipal = identityCacheEntry.getIdentity();
				// The cached principal's access token expiry becomes the session expiry, so a
				// session built from a cache hit never outlives the token.
				Date expiryDate = new Date(jsaPrincipal.getAccessToken().getExpiryTime());
				
				/* This call checks for an existing session, and re-uses it only if it carries the same user id.
				 */
				return setSessionForBasicCredentials(incomingRequest, incomingResponse, jsaPrincipal, expiryDate, clientSecret, groupRolesMap);
			}
		} else if (implicitCredentials instanceof LtpaCredentials) {
			final LtpaCredentials ltpaCredentials = (LtpaCredentials) implicitCredentials;
			IdentityCacheEntry identityCacheEntry = identityForLtpaTokenCache.get(ltpaCredentials.getLtpaTokenPair());
			if (identityCacheEntry != null) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Found ltpa token in the cache for user %s", identityCacheEntry.getIdentity().getUserId()); //$NON-NLS-1$
				}
				return identityCacheEntry.getIdentity();
			}			
		}
		// The configured scopes are requested, and they also serve as the fallback when the
		// server's answer names no scope.
		String[] askingScope = authConfig.getScopes();
		
		String nonce = UUID.randomUUID().toString();
		String signinCallBack = UriUtil.getAbsoluteContextUri(incomingRequest, authConfig.jsaServiceName());

		final HttpGet implicitAuthRequest;
		// With no identity provider prefix, the credentials travel on the first request to the
		// authorization endpoint; with a prefix, that request goes out bare and the credentials
		// are added only on redirect hops that begin with the prefix.
		String identityProviderPrefix = authenticatorHelper.getIdentityProviderPrefix();
		if (identityProviderPrefix == null) {
			implicitAuthRequest = authenticatorHelper.getImplicitAuthRequest(clientId, signinCallBack, askingScope, nonce, implicitCredentials);
		} else {
			implicitAuthRequest = authenticatorHelper.getImplicitAuthRequest(clientId, signinCallBack, askingScope, nonce, null);
		}
		// Automatic redirects are disabled so followRedirectsConditionally can inspect each hop,
		// attach credentials where needed and stop at the callback URI.
		RequestConfig requestConfig = RequestConfig.custom()
				.setRedirectsEnabled(false)
				.build();
		implicitAuthRequest.setConfig(requestConfig);
		String finalLocation = followRedirectsConditionally(implicitAuthRequest, identityProviderPrefix, implicitCredentials, signinCallBack, incomingRequest, new HashSet<URI> ());

		// The implicit flow returns its values in the URI fragment, so the raw fragment is parsed
		// as query parameters, with decoding requested by the true flag.
		URI finalLocationAsUri = URI.create(finalLocation);
		String rawFragment = finalLocationAsUri.getRawFragment();
		Map<String, String[]> parameters = UriUtil.parseQueryParameters(rawFragment, true);
		String[] errorValues = parameters.get("error");
		// login_required means the credentials were rejected: a 401 challenge matching the
		// credential type is produced and null returned. Any other error code raises a 502 quoting
		// the first error value and description.
		if (errorValues != null) {
			for (String error : errorValues) {
				if ( "login_required".equals(error) ) {
					if (implicitCredentials instanceof BasicCredentials) {
						invalidBasicCredsRequest(incomingRequest, incomingResponse, authConfig, authUrl);
					} else {
						invalidLtpaTokenRequest(incomingRequest, incomingResponse, authConfig, authUrl);
					}	
					return null;
				}
			}
			String[] errorDescription = parameters.get("error_description");
			String error_description = (errorDescription != null ? errorDescription[0] : "");
			IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
			String developerMessage = String.format("The call to the AS with implicit flow returned error code \"%s\" with description \"%s\"",  errorValues[0], error_description);
			throw new AuthenticatorException(msg, "unexpected_auth_endpoint_response", HttpServletResponse.SC_BAD_GATEWAY, developerMessage);
		}
		// Only the first value of each fragment parameter is used.
		String bearerType = parameters.get("token_type")[0];
		if (bearerType != null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH))) {
			String accessToken = parameters.get("access_token")[0];
			String idToken = parameters.get("id_token")[0];
			String sessionState = parameters.get("session_state")[0];
			String[] scope = parameters.get("scope");
			// The scope granted by the server wins; when the fragment has no scope, the scope that
			// was asked for is assumed.
			boolean[] retrievedScope = ((scope == null) ? AuthenticatorHelper.parseScopes(askingScope) : AuthenticatorHelper.parseScopes(scope[0]));
			String expiresInString = parameters.get("expires_in")[0];
			// expires_in is relative and in seconds; for example "3600" yields now plus 3,600,000
			// ms.
			long expiryTimeInMs = System.currentTimeMillis() + Long.valueOf(expiresInString) * 1000l;
			final JsaPrincipal userIdentity = new JsaPrincipal(idToken, accessToken, expiryTimeInMs, sessionState, this, clientId, clientSecret, authConfig.permitImpersonation(), retrievedScope, implicitCredentials instanceof BasicCredentials, groupRolesMap);
			String idTokenNonce = userIdentity.getNonce();
			// The nonce inside the id token must equal the random nonce sent on this call; a
			// missing or different nonce is rejected with a 503 and nothing is cached.
			if (idTokenNonce != null && nonce.equals(idTokenNonce)) {
				long expiryTime = userIdentity.getAccessToken().getExpiryTime();
				Date expiryDate = new Date(expiryTime);
				if (implicitCredentials instanceof BasicCredentials) {
					identityForBasicCredsCache.put(  ((BasicCredentials)implicitCredentials).getEncodedBasicCreds(), userIdentity, expiryDate, null );
					setSessionForBasicCredentials(incomingRequest, incomingResponse, userIdentity, expiryDate, clientSecret, groupRolesMap);
				} else if (implicitCredentials instanceof LtpaCredentials) {
					identityForLtpaTokenCache.put( ((LtpaCredentials)implicitCredentials).getLtpaTokenPair(), userIdentity, expiryDate, null);
				}
			} else {
				IMessage msg = _messages.message("Authenticator.ReplayAttack");
				throw new AuthenticatorException(msg,"_replay_attack", HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			} 
			return userIdentity;
		} else {
			IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
			String devMessage = "The AS is returning something other than the bearer type";
			throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", HttpServletResponse.SC_BAD_GATEWAY, devMessage);	
		}
	}		
	
	/**
	 * @return The final location, which begins with the redirectUri and carries either the tokens or an error.
	 * @throws AuthenticatorException
	 */
	private String followRedirectsConditionally(HttpGet implicitAuthRequest,
			final String identityProviderPrefix, final IImplicitCredentials credentials, 
			final String redirectUri, final HttpServletRequest incomingRequest, 
			final Set<URI> seenRedirectUris ) throws AuthenticatorException {
		// Set.add returns false for a URI already visited on this chain, so a redirect loop ends
		// with a 502 instead of endless recursion; the chain length is bounded by the number of
		// distinct URIs.
		if ( ! seenRedirectUris.add(implicitAuthRequest.getURI())) {
			IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
			String devMessage = String.format("The authorization server is causing a circular return to the uri %s", implicitAuthRequest.getURI() );
			throw new AuthenticatorException(msg, "unexpected_implicit_flow_circular_response", HttpServletResponse.SC_BAD_GATEWAY, devMessage);	
		}
		String location = execute(implicitAuthRequest, new IResponseHandler<String>() {
			@Override
			public String handle(HttpResponse response)
					throws AuthenticatorException, IOException {
				int statusCode = response.getStatusLine().getStatusCode();
				
				// 302, 303 and 307 continue the chain through their Location header. A 200 body
				// becomes an invalid_client error and a 401 a login_required error, each appended
				// to the callback URI. Every other status, 301 included, throws.
				switch (statusCode) {
					case HttpServletResponse.SC_MOVED_TEMPORARILY:
					case HttpServletResponse.SC_SEE_OTHER:
					case HttpServletResponse.SC_TEMPORARY_REDIRECT:
				return response.getFirstHeader("Location").getValue();
					case HttpServletResponse.SC_OK: {
					// the response body is turned into the redirect_uri#error=invalid_client
					String errorDescription = EntityUtils.toString(response.getEntity());
						// The HTML or text body is URL-encoded so it can sit in the fragment as
						// error_description without breaking the parameter syntax.
						String encodedDescription = URLEncoder.encode(errorDescription, "UTF-8");
					URI redirectUriAsURI = URI.create(redirectUri);
					// '&' is used when the callback URI already has a fragment, '#' otherwise; for
					// example a callback R without fragment gives "R#error=login_required".
					String separator = ( redirectUriAsURI.getFragment() != null ? "&" : "#" );
						return new StringBuilder(redirectUri).append(separator).append("error").append("=").append( "invalid_client" ).append("&")
								.append("error_description").append("=").append(encodedDescription).toString();
				}
					case HttpServletResponse.SC_UNAUTHORIZED: {
					URI redirectUriAsURI = URI.create(redirectUri);
					String separator = ( redirectUriAsURI.getFragment() != null ? "&" : "#" );
						return new StringBuilder(redirectUri).append(separator).append("error").append("=").append( "login_required" ).toString();	
				}
					default: {
						throwUnexpectedResponseTypeError(response, "unexpected_auth_endpoint_response");
						return null; // compiler demands it
					}
				}

			}			
		});
		// The chain ends once a location begins with the callback URI; the string prefix test is
		// all that decides it, and that location carries the tokens or the error.
		if (location.startsWith(redirectUri)) {
			return location;
		} else {
			HttpGet newImplicitAuthRequest = new HttpGet(location);
			RequestConfig requestConfig = RequestConfig.custom()
					.setRedirectsEnabled(false)
					.build();
			newImplicitAuthRequest.setConfig(requestConfig);
			
			// Credentials are sent only to locations beginning with the identity provider prefix:
			// Basic credentials as an Authorization header, LTPA as a Cookie header built from the
			// stored name=value pair.
			if (identityProviderPrefix != null && location.startsWith(identityProviderPrefix)) {
				if (credentials instanceof BasicCredentials) {
					BasicCredentials basicCreds = (BasicCredentials) credentials;
					BasicHeader basicAuthorization = new BasicHeader("Authorization", String.format("Basic %s",
							basicCreds.getEncodedBasicCreds()));
					newImplicitAuthRequest.addHeader(basicAuthorization);
					
				} else if (credentials instanceof LtpaCredentials) {
					LtpaCredentials ltpaToken = (LtpaCredentials) credentials;
					BasicHeader basicCookieHeader = new BasicHeader("Cookie", ltpaToken.getLtpaTokenPair());
					newImplicitAuthRequest.addHeader(basicCookieHeader);					
				}			
			}
			
			
			return followRedirectsConditionally(newImplicitAuthRequest, identityProviderPrefix, credentials, redirectUri, incomingRequest, seenRedirectUris );
		}
	}

	/**
	 * When configured to respond, writes a 401 with WWW-Authenticate error invalid_token and body
	 * code _invalid_access_token; otherwise it only logs at debug level and leaves the response
	 * untouched.
	 */
	private void invalidBearerTokenRequest(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration authConfig, String authUrl) {
		String devMessage = String.format("Your request is attempting to gain access to an application with a Bearer token, but the token is either invalid or is no longer active.");
		String devExplanation =  "If an application is using a Bearer token to gain access to an application, the token is validated with an authorization server which may reject it, for example because the access token has expired.";

		if (authConfig.produceResponseOnAuthorizationChallenge()) {
			AuthenticatorHelper.setWWWAuthenticateHeaders(response, "invalid_token", null, authUrl, authConfig, false);
			responseWriter.sendError(request, response, HttpServletResponse.SC_UNAUTHORIZED,"_invalid_access_token", devMessage, devExplanation, null ); //$NON-NLS-1$
			if (_logger.isDebugEnabled()) {
				StringBuilder msg = new StringBuilder();
				msg.append("Returned status ");
				msg.append(HttpServletResponse.SC_UNAUTHORIZED);
				msg.append("with WWW-Authenticate error code ");
				msg.append("invalid_token");
				msg.append(" and body (json) error code ");
				msg.append("_invalid_access_token");
				msg.append("\n");
				msg.append("message : ");
				msg.append(devMessage);
				msg.append("\n");
				msg.append("explanation : ");
				msg.append(devExplanation);
				msg.append("\n");
				_logger.debug(msg.toString());
			}
		} else if (_logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			msg.append("No Response has been written, but a 401 challenge is encountered");
			msg.append("message : ");
			msg.append(devMessage);
			msg.append("\n");
			msg.append("explanation : ");
			msg.append(devExplanation);
			msg.append("\n");
			_logger.debug(msg.toString());
		}
	}
	
	/**
	 * Same shape as the bearer challenge but with error login_required, body code
	 * _invalid_basic_credentials and true as the last header argument, matching the other Basic
	 * cases in parseAuthorizationHeader.
	 */
	private void invalidBasicCredsRequest(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration authConfig, String authUrl) {
		String devMessage = String.format("Your request is attempting to gain access to an application with Basic credentials, but the credentials are invalid.");
		String devExplanation =  "If an application is using a Basic authorization header to gain access to an application, the credentials are validated with an authorization server which may reject them.";
		if (authConfig.produceResponseOnAuthorizationChallenge()) {
			AuthenticatorHelper.setWWWAuthenticateHeaders(response, "login_required", null, authUrl, authConfig, true);
			responseWriter.sendError(request, response, HttpServletResponse.SC_UNAUTHORIZED,"_invalid_basic_credentials", devMessage, devExplanation, null ); //$NON-NLS-1$
			if (_logger.isDebugEnabled()) {
				
				StringBuilder msg = new StringBuilder();
				msg.append("Returned status ");
				msg.append(HttpServletResponse.SC_UNAUTHORIZED);
				msg.append("with WWW-Authenticate error code ");
				msg.append("login_required");
				msg.append(" and body (json) error code ");
				msg.append("_invalid_basic_credentials");
				msg.append("\n");
				msg.append("message : ");
				msg.append(devMessage);
				msg.append("\n");
				msg.append("explanation : ");
				msg.append(devExplanation);
				msg.append("\n");
				
				_logger.debug(msg.toString());
			}
		} else if (_logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			msg.append("No Response has been written, but a 401 challenge is encountered");
			msg.append("message : ");
			msg.append(devMessage);
			msg.append("\n");
			msg.append("explanation : ");
			msg.append(devExplanation);
			msg.append("\n");
			_logger.debug(msg.toString());
		}
	}
	
	/**
	 * Like the Basic challenge, with body code _invalid_ltpa_token_credentials, but passing false
	 * as the last header argument.
	 */
	private void invalidLtpaTokenRequest(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration authConfig, String authUrl) {
		String devMessage = String.format("Your request is attempting to gain access to an application with an LTPA token, but the token is invalid.");
		String devExplanation =  "If an application is using an LTPA token to gain access to an application, the token is validated with an LTPA-accepting authorization server which may reject them.";
		if (authConfig.produceResponseOnAuthorizationChallenge()) {
			AuthenticatorHelper.setWWWAuthenticateHeaders(response, "login_required", null, authUrl, authConfig, false);
			responseWriter.sendError(request, response, HttpServletResponse.SC_UNAUTHORIZED,"_invalid_ltpa_token_credentials", devMessage, devExplanation, null ); //$NON-NLS-1$
			if (_logger.isDebugEnabled()) {
				StringBuilder msg = new StringBuilder();
				msg.append("Returned status ");
				msg.append(HttpServletResponse.SC_UNAUTHORIZED);
				msg.append("with WWW-Authenticate error code ");
				msg.append("login_required");
				msg.append(" and body (json) error code ");
				msg.append("_invalid_ltpa_token_credentials");
				msg.append("\n");
				msg.append("message : ");
				msg.append(devMessage);
				msg.append("\n");
				msg.append("explanation : ");
				msg.append(devExplanation);
				msg.append("\n");
				_logger.debug(msg.toString());
			}
			
		} else if (_logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			msg.append("No Response has been written, but a 401 challenge is encountered");
			msg.append("message : ");
			msg.append(devMessage);
			msg.append("\n");
			msg.append("explanation : ");
			msg.append(devExplanation);
			msg.append("\n");
			_logger.debug(msg.toString());
		}
	}	
	
	/**
	 * A marker with no members; checkImplicitAccess and followRedirectsConditionally branch on
	 * instanceof for its two implementations, so any other implementation reaches the implicit
	 * flow with no credentials attached.
	 */
	public static interface IImplicitCredentials {
		
	}
	
	/**
	 * Has three outcomes: error, basic and bearer. An error value also reports isBasic true
	 * because bearer is false, so callers must test isError first, as processAuthentication does.
	 */
	public static class AuthorizationHeaderValue {
		
		private final boolean error;
		private boolean bearer;
		private final String value;
		
		public static AuthorizationHeaderValue error() {
			return new AuthorizationHeaderValue(true, false, null);
		}
		
		public static AuthorizationHeaderValue basic(String basicCredsEncoded) {
			return new AuthorizationHeaderValue(false, false, basicCredsEncoded);
		}
		
		public static AuthorizationHeaderValue bearer(String accessToken) {
			return new AuthorizationHeaderValue(false, true, accessToken);
		}
		
		private AuthorizationHeaderValue(boolean _error, boolean _bearer, String _value) {
			this.bearer = _bearer;
			this.error = _error;
			this.value = _value;
		}
		
		public String getValue() {
			return value;
		}
		public boolean isError() {
			return error;
		}
		public boolean isBasic() {
			return ! bearer;
		}
		public boolean isBearer() {
			return bearer;
		}
	}
	
	/**
	 * Returns null when there is no Authorization header, when its scheme is neither bearer nor
	 * basic, or when the configuration does not protect that scheme. It returns an error value
	 * after writing a 400 for several headers or an empty credential, and otherwise the text that
	 * follows the scheme word and one space.
	 */
	private AuthorizationHeaderValue parseAuthorizationHeader(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration authConfig, String authUrl ) {
		
		@SuppressWarnings("unchecked")
		List<String> authHeaders = request.getHeaders("Authorization") == null ? null : Collections.<String>list(request.getHeaders("Authorization"));
		if (authHeaders != null && authHeaders.size()>0) {
			if ( authHeaders.size() != 1 ) {
				String devMessage = String.format("Your request is attempting to gain access to an application with more than one authorization header.");
				String devExplanation =  "Applications need to provide a form of authorization via an HTTP authorization header. However, only one such header is acceptable per incoming request.";
				AuthenticatorHelper.setWWWAuthenticateHeaders(response, "invalid_request", null, authUrl,  authConfig, false);
				responseWriter.sendError(request, response, HttpServletResponse.SC_BAD_REQUEST,"_multiple_authorization_headers", devMessage, devExplanation, null ); //$NON-NLS-1$
				if (_logger.isDebugEnabled()) {
					StringBuilder msg = new StringBuilder();
					msg.append("Returned status ");
					msg.append(HttpServletResponse.SC_BAD_REQUEST);
					msg.append("with WWW-Authenticate error code ");
					msg.append("invalid_request");
					msg.append(" and body (json) error code ");
					msg.append("_multiple_authorization_headers");
					msg.append("\n");
					msg.append("message : ");
					msg.append(devMessage);
					msg.append("\n");
					msg.append("explanation : ");
					msg.append(devExplanation);
					msg.append("\n");
					_logger.debug(msg.toString());
				}
				return AuthorizationHeaderValue.error();
			}
			String authHeader = authHeaders.get(0);
			// Lowercasing, trimming and appending a space lets a bare "Bearer" still match "bearer
			// ", so the length checks below catch it; for example "Bearer" has length 6, not above
			// 7, and gives _missing_bearer_token.
			String _authHeaderValueLowerCase = new StringBuilder( authHeader.toLowerCase(Locale.ENGLISH).trim() ).append(" ").toString();
			if ( _authHeaderValueLowerCase.startsWith("bearer ") && authConfig.protectBearer() ) {
				if (authHeader.length() <= "bearer".length() + 1) {
					String devMessage = String.format("Your request is attempting to gain access to an application with a Bearer token authorization header, but the actual token is missing from the authorization header.");
					String devExplanation =  "If an application is using a Bearer authorization header, it needs to provide the Bearer token as specified in IETF RFC 6750.";
					AuthenticatorHelper.setWWWAuthenticateHeaders(response, "invalid_request", null, authUrl, authConfig, false);
					responseWriter.sendError(request, response, HttpServletResponse.SC_BAD_REQUEST,"_missing_bearer_token", devMessage, devExplanation, null ); //$NON-NLS-1$
					if (_logger.isDebugEnabled()) {
						StringBuilder msg = new StringBuilder();
						msg.append("Returned status ");
						msg.append(HttpServletResponse.SC_BAD_REQUEST);
						msg.append("with WWW-Authenticate error code ");
						msg.append("invalid_request");
						msg.append(" and body (json) error code ");
						msg.append("_missing_bearer_token");
						msg.append("\n");
						msg.append("message : ");
						msg.append(devMessage);
						msg.append("\n");
						msg.append("explanation : ");
						msg.append(devExplanation);
						msg.append("\n");
						_logger.debug(msg.toString());
					}
					return AuthorizationHeaderValue.error();
				} else {
					// The token is cut from the original header, keeping its case; for "Bearer
					// abc" the substring from index 7 is "abc".
					String authorizationValue =  authHeader.substring("bearer".length()+1);
					if (_logger.isDebugEnabled()) {
						_logger.debug("Perform bearer authentication with access token"); //$NON-NLS-1$
					}
					return AuthorizationHeaderValue.bearer(authorizationValue);
				}
			} else if (_authHeaderValueLowerCase.startsWith("basic ") && authConfig.protectBasic() ) {
				if (authHeader.length() <= "basic".length() + 1) {
					String devMessage = String.format("Your request is attempting to gain access to an application with Basic credentials, but the actual credentials are missing from the Basic authorization header.");
					String devExplanation =  "If an application is using a Basic authorization header, it needs to provide the actual credentials as specified in IETF RFC 2617.";
					AuthenticatorHelper.setWWWAuthenticateHeaders(response, "invalid_request", null, authUrl, authConfig, true);
					responseWriter.sendError(request, response, HttpServletResponse.SC_BAD_REQUEST,"_missing_basic_authorization_value", devMessage, devExplanation, null ); //$NON-NLS-1$
					if (_logger.isDebugEnabled()) {
						StringBuilder msg = new StringBuilder();
						msg.append("Returned status ");
						msg.append(HttpServletResponse.SC_BAD_REQUEST);
						msg.append("with WWW-Authenticate error code ");
						msg.append("invalid_request");
						msg.append(" and body (json) error code ");
						msg.append("_missing_basic_authorization_value");
						msg.append("\n");
						msg.append("message : ");
						msg.append(devMessage);
						msg.append("\n");
						msg.append("explanation : ");
						msg.append(devExplanation);
						msg.append("\n");
						_logger.debug(msg.toString());
					}
					return AuthorizationHeaderValue.error();
				} else {
					// Everything after "basic " is kept as the still Base64-encoded user:password
					// pair, to be decoded by parseBasicAuthorization.
					String authorizationValue =  authHeader.substring("basic".length()+1);
					return AuthorizationHeaderValue.basic(authorizationValue);
				}			
			}
		}
		// neither basic nor bearer processing takes place. Null could mean that other handling may be done.
		return null;
	}
	
	/**
	 * Tries, in order: the Authorization header, LTPA cookies for non-browser clients, and the
	 * identity cookie. A header is final, whether it fails or succeeds. With no usable credential
	 * at all, requestAuthorization may write a 401 challenge and null is returned.
	 */
	private IJsaPrincipal processAuthentication(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration authConfig, String clientId, String clientSecret, String authUrl, Map<String, String[]> groupRolesMap) throws AuthenticatorException {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Processing authentication"); //$NON-NLS-1$
		}
		
		AuthorizationHeaderValue authorizationHeaderValue = parseAuthorizationHeader(request, response, authConfig, authUrl);
		if (authorizationHeaderValue != null) {
			if (authorizationHeaderValue.isError()) {
				return null;
			} else if (authorizationHeaderValue.isBearer()) {
				String authorizationValue = authorizationHeaderValue.getValue();
				if (_logger.isDebugEnabled()) {
					_logger.debug("Perform bearer authentication with access token"); //$NON-NLS-1$
				}
				return checkBearerAccess(authorizationValue, request, response, authConfig, clientId, clientSecret, authUrl, groupRolesMap);
			} else if (authorizationHeaderValue.isBasic()){
				String authorizationValue = authorizationHeaderValue.getValue();
				BasicCredentials basicCredentials = parseBasicAuthorization(authorizationValue);
				if (basicCredentials == null) {
					invalidBasicCredsRequest(request, response, authConfig, authUrl);
					return null;
				}			
				if (_logger.isDebugEnabled()) {
					_logger.debug("Perform basic authentication with user id \"%s\" and password \"*****\" ", basicCredentials.getUserId() ); //$NON-NLS-1$
				}
				return checkImplicitAccess(basicCredentials, request, response, authConfig, clientId, clientSecret, authUrl, groupRolesMap);
			}
		} 
		
		// Relies on authenticate having stored this attribute; unboxing would throw if the method
		// were reached some other way.
		boolean browserRequest = (Boolean) request.getAttribute(REQUEST_FROM_BROWSER);
		// LTPA cookies are only looked at for non-browser requests. Names are lowercased before
		// the lookup, so the configured set must hold lowercase names, and only the first matching
		// cookie is tried.
		if (authConfig.protectLtpa() != null && ! browserRequest ) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Ltpa token-based authentication"); //$NON-NLS-1$
			}
			Set<String> relevantCookieKeys = authConfig.protectLtpa();
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					Cookie cookie = cookies[i];
					if (relevantCookieKeys.contains(cookie.getName().toLowerCase(Locale.ENGLISH))) {
						LtpaCredentials ltpaCredentials = new LtpaCredentials(cookie.getName(), cookie.getValue());
						return checkImplicitAccess(ltpaCredentials, request, response, authConfig,  clientId, clientSecret, authUrl, groupRolesMap);
					}
				}
			}
		}
		String identityCookie = getIdentityCookieValue(request);

		
		if (identityCookie != null) {
			_logger.debug("Identity cookie found"); //$NON-NLS-1$
			JsaPrincipal principal = getJsaPrincipalForIdentity(identityCookie, clientSecret, groupRolesMap);
			// Any CSRF cookies left over from an earlier challenge are deleted as soon as an
			// identity cookie shows up, whether or not a session is found for it.
			deleteCsrfCookieValues(request, response); // the csrf cookies are no longer needed
			if (principal != null) {
				_logger.debug("The authentication type is %s", principal.getUserAuthenticationType()); //$NON-NLS-1$
				String userId = principal.getUserId();
				_logger.debug("The user_id for found identity is: %s", userId );
				// A session created for another client id is not accepted: its state and the
				// identity cookie are cleared and a new authorization is requested.
				if ( clientId.equals(principal.getAccessToken().getClientId()) ) {
					if (_logger.isDebugEnabled()) {
						_logger.debug("RP principal usable and returned."); //$NON-NLS-1$
					}
					// Refreshed on every successful cookie authentication, so the marker cookie
					// keeps following the session.
					setAuthCompleteCookie(response);
					return principal;
				} else {
					if (_logger.isDebugEnabled()) {
						_logger.debug("Provided client id (%s) was different from client id in locally stored RP principal (%s). Forced re-authentication", clientId, principal.getAccessToken().getClientId()); //$NON-NLS-1$
					}
					// challenge
					clearApplicationAuthenticationState(response, identityCookie, true);
					requestAuthorization(request, response, authConfig, clientId, authUrl);
					return null;
				}
				
			} else {
				// The cookie refers to no session in either store, for example after expiry or
				// removal, so both cookies are deleted before challenging.
				_logger.debug("No RP state present for identity cookie - challenge"); //$NON-NLS-1$
				// display signin, throw away identity cookie as the RP no longer knows about it.
				deleteIdentityCookie(response); 
				deleteAuthCompleteCookie(response);
				requestAuthorization(request, response, authConfig, clientId, authUrl);
				return null;
			}
		} else {
			if (_logger.isDebugEnabled()) {
				_logger.debug("No identity cookie present - challenge"); //$NON-NLS-1$
			}
			requestAuthorization(request, response, authConfig, clientId, authUrl);
			return null;
		}
	}

	/**
	 * sessionLength is in seconds; for example 1800 gives an expiry 1,800,000 ms from now.
	 */
	private void setJsaPrincipalForIdentity(String identityCookie, JsaPrincipal jsaPrincipal, ISignoutAction signoutAction, long sessionLength) throws AuthenticatorException {
		Date localSessionExpiryTime = new Date( System.currentTimeMillis() + sessionLength * 1000l );
		setJsaPrincipalForIdentity(identityCookie, jsaPrincipal, signoutAction, localSessionExpiryTime);		
	}
	
	/**
	 * Serializes the principal to JSON for the shared session state provider and also keeps the
	 * live object in identityForCookieCache, both under the same cookie value and expiry; the
	 * optional sign-out action travels only with the local cache entry.
	 */
	private void setJsaPrincipalForIdentity(String identityCookie, JsaPrincipal jsaPrincipal, ISignoutAction signoutAction, Date localSessionExpiryTime) throws AuthenticatorException {
		if (_logger.isDebugEnabled()) {
			_logger.debug("The expiry time is %s", DateFormatterUtil.formatTimeISO8601(localSessionExpiryTime));
		}
		String jsonSerialization;
		try {
			StringWriter sw = new StringWriter();
			jsaPrincipal.toJson().serialize(sw);
			jsonSerialization = sw.toString();
		} catch (IOException e) {
			throw new AuthenticatorException(_messages.message("Authenticator.SdkError"), "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Setting local and shared identity token (hashed %s): \n %s " , hashValue(identityCookie), jsaPrincipal ); //$NON-NLS-1$
		}
		sessionStateProvider.setSessionState(identityCookie, jsonSerialization, localSessionExpiryTime);
		identityForCookieCache.put( identityCookie, jsaPrincipal, localSessionExpiryTime, signoutAction );
	}	
	
	/**
	 * The local cache is consulted first. On a miss, the shared session state is parsed and a
	 * principal rebuilt from it, using the current client secret and group roles; with neither
	 * present the result is null. Unparsable shared state raises a 500.
	 */
	private JsaPrincipal getJsaPrincipalForIdentity(String identityCookie, String clientSecret, Map<String, String[]> groupRolesMap) throws AuthenticatorException {
		IdentityCacheEntry identityCacheEntry = identityForCookieCache.get(identityCookie);
		if (identityCacheEntry != null) {
			_logger.debug("Local session state present for identity cookie."); //$NON-NLS-1$
			return identityCacheEntry.getIdentity();
		} else {
			JSONObject identityAsJson;
			String sharedSessionState = sessionStateProvider.getSessionState(identityCookie);
			if (sharedSessionState != null) {
				_logger.debug("Shared session state present for identity cookie. Cluster node initializes local cache."); //$NON-NLS-1$
				try {
					identityAsJson = JSONObject.parse( new StringReader( sharedSessionState ) );
				} catch (IOException e) {
					IMessage msg = _messages.message("Authenticator.SdkError");
					String devMessage = String.format("The json object in the shared state failed to parse as valid json:%n %s", sharedSessionState);
					throw new AuthenticatorException(msg, "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, devMessage);
				}
				JsaPrincipal jsaPrincipal = new JsaPrincipal(identityAsJson, this, clientSecret, groupRolesMap);
				_logger.debug("Node synchronized principal is %n: %s", jsaPrincipal);
				return jsaPrincipal;
			} else {
				return null;
			}
		}
	}

	/**
	 * Removes the session from both the shared provider and the local cache; the result only
	 * reports whether the local cache held an entry.
	 */
	private boolean removeJsaPrincipalForIdentityToken(String identityCookie) {
		_logger.debug("Removing local session state for identity cookie"); //$NON-NLS-1$
		sessionStateProvider.removeSessionState(identityCookie);
		IdentityCacheEntry entry = identityForCookieCache.remove( identityCookie );
		if (entry != null) {
			return true;
		} else {
			return false;
		}
	}
		
	/**
	 * Decodes Base64 as UTF-8 and splits at the first colon, so passwords may contain colons; for
	 * example "user:pa:ss" gives user id "user" and password "pa:ss". Without a colon the result
	 * is null, which the caller turns into a 401 challenge.
	 */
	private BasicCredentials parseBasicAuthorization(String authorizationValue) {
		byte[] decodedBytes = Base64.decodeBase64(authorizationValue);
		try {
			String userIdPasswordPair = new String(decodedBytes, "UTF-8"); //$NON-NLS-1$
			int indexOfColon = userIdPasswordPair.indexOf( ':' );
			if (indexOfColon < 0) {
				return null;
			}
			String userId = userIdPasswordPair.substring(0, indexOfColon);
			String password = userIdPasswordPair.substring(indexOfColon+1);
			return new BasicCredentials(userId, password);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Public sign-out entry point: removes the session and deletes the identity cookie, then also
	 * deletes the jazzop_sso_cookie_idp cookie at path "/" when the request carries it.
	 */
	public void clearApplicationAuthenticationState(HttpServletRequest request, HttpServletResponse response) {
		String identityCookie = getIdentityCookieValue(request);
		clearApplicationAuthenticationState(response, identityCookie, true);
		
		String idpCookie = getCookieValue(request, "jazzop_sso_cookie_idp");
		if (idpCookie != null) {
			deleteCookie(response, "jazzop_sso_cookie_idp", "/");
		}	
	}
	
	/**
	 * deleteIdentityCookie false keeps the browser's cookie so a caller can replace it with a new
	 * value in the same response. The coverage map and the functional user token are
	 * instance-wide, so every call also forces those to be fetched again, whichever user is
	 * signing out.
	 */
	private void clearApplicationAuthenticationState(HttpServletResponse response, String identityCookieValue, boolean deleteIdentityCookie) {
		if (identityCookieValue != null) {
			if (deleteIdentityCookie) {
				deleteIdentityCookie(response);
			}
			removeJsaPrincipalForIdentityToken(identityCookieValue);
		}
		deleteAuthCompleteCookie(response);
		synchronized (coverageLock) {
			coverageExpiryTime = 0;
			coverageMap = null; 
		}
		functionalUserAccessToken = null;
	}
	
	/**
	 * Only a client created by the constructor is closed; a failure is logged as fatal and not
	 * rethrown.
	 */
	public synchronized void shutdown() {
		try {
			if (httpClientCloseable) {
				httpClient.close();
			}
		} catch (IOException e) {
			IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException"); //$NON-NLS-1$
			_logger.fatal(msg, e);
			// swallow exception
		}
	}
	
	/**
	 * Issues a random UUID as the session key, with the Secure flag from configuration, HttpOnly
	 * on Servlet 3 containers and the context path as cookie path.
	 */
	private String setIdentityCookie(HttpServletResponse response) {
		String value = UUID.randomUUID().toString();
		_logger.debug("Setting identity cookie value");         //$NON-NLS-1$
		Cookie identityCookie = new Cookie("JSA_SESSION_IDENTITY", value);
		identityCookie.setSecure(shouldUseSecureCookies());
		// Cookie.setHttpOnly exists only from Servlet 3.0 onward, hence the check of the
		// container's major version.
		if (servletContext.getMajorVersion() >= 3) {
			setHttpOnly(identityCookie, true);
		}
		if (! AuthenticatorUtil.isEmpty(servletContext.getContextPath())) {
			identityCookie.setPath(servletContext.getContextPath());
		}
		// Session cookie: removed when the browser is exited.
		identityCookie.setMaxAge(-1);
		response.addCookie(identityCookie);
		return value;
	}

	private void deleteIdentityCookie(HttpServletResponse response) {
		deleteCookie(response, "JSA_SESSION_IDENTITY", servletContext.getContextPath());
	}
	
	/**
	 * A cookie is removed by resending it empty with Max-Age 0; the path must equal the path used
	 * when it was set, or the browser keeps the original.
	 */
	private void deleteCookie(HttpServletResponse response,
			String cookieName,
			String path) {
		_logger.debug(new StringBuilder("Deleting ").append(cookieName).append(" cookie").toString());     //$NON-NLS-1$ //$NON-NLS-2$
		Cookie flushedCookie = new Cookie(cookieName,"");                //$NON-NLS-1$
		flushedCookie.setSecure(shouldUseSecureCookies());
		if (servletContext.getMajorVersion() >= 3) {
			setHttpOnly(flushedCookie, true);
		}
		if (! AuthenticatorUtil.isEmpty(path)) {
			flushedCookie.setPath(path);
		}
		flushedCookie.setMaxAge(0);
		response.addCookie(flushedCookie);
	}
	
	private String getIdentityCookieValue(HttpServletRequest request){
		return getCookieValue(request, "JSA_SESSION_IDENTITY");
	}

	/**
	 * Returns the value of the first cookie whose name matches exactly, or null when the request
	 * has no cookies or none of that name.
	 */
	private String getCookieValue(HttpServletRequest request, String cookieName) {
		 _logger.debug(new StringBuilder("Getting ").append(cookieName).append(" cookie").toString());     //$NON-NLS-1$ //$NON-NLS-2$
		if (request.getCookies() != null) {
			 for (Cookie cookie : request.getCookies()) {
				 if (cookieName.equals(cookie.getName())) {
					 String value = cookie.getValue();
					 _logger.debug(new StringBuilder(cookieName).append(" cookie found").toString());    //$NON-NLS-1$
					 return value;
				 }
			 }	            
		}
	    _logger.debug(new StringBuilder("Cookie ").append(cookieName).append(" not found").toString()); //$NON-NLS-1$ //$NON-NLS-2$
	    return null;
	}
	
	  /**
	   * Every challenge gets its own cookie name, JSA_CSRF_ followed by a UUID, so challenges
	   * running side by side do not overwrite each other's values. HttpOnly is explicitly false,
	   * and only the hash of the returned value is sent in the state.
	   */
	  private String setCsrfCookie(HttpServletResponse response) {
		  String value = UUID.randomUUID().toString();
		  String cookieName = new StringBuilder("JSA_CSRF_").append(UUID.randomUUID().toString()).toString();
		  _logger.debug("Setting csrf cookie %s", cookieName); //$NON-NLS-1$		
		  Cookie csrfCookie = new Cookie(cookieName, value);
		  csrfCookie.setSecure(shouldUseSecureCookies());
		  if (servletContext.getMajorVersion() >= 3) {
			  setHttpOnly(csrfCookie,false);
		  }
		  if (! AuthenticatorUtil.isEmpty(servletContext.getContextPath())) {
			  csrfCookie.setPath(servletContext.getContextPath());
		  }
		  // Session cookie: removed when the browser is exited.
		  csrfCookie.setMaxAge(-1);
		  response.addCookie(csrfCookie);
		  return value;
	  }
	  
	  
	  /**
	   * Collects the names of all JSA_CSRF_ cookies so deleteCsrfCookieValues can expire each one.
	   */
	  private List<String> getCsrfCookieNames(HttpServletRequest request) {
		  _logger.debug("Getting csrf cookie names"); //$NON-NLS-1$
		  List<String> csrfNames = new ArrayList<String>();
		  if (request.getCookies() != null) {
			  for (Cookie cookie : request.getCookies()) {
				  if (cookie.getName().startsWith("JSA_CSRF_")) {
					  String csrfName = cookie.getName();
					  _logger.debug( new StringBuilder("Csrf cookie name found: ").append(csrfName).toString());  //$NON-NLS-1$
					  csrfNames.add(csrfName);
							  }
			  }	
		  }
		  if (csrfNames.isEmpty()) {
			  _logger.debug( "No csrf cookie names found"); //$NON-NLS-1$
		  }
		  return csrfNames;
	  }	
	  
	  /**
	   * Collects the values of all JSA_CSRF_ cookies; parseStateParameter hashes each one and
	   * looks for the hash carried in the state.
	   */
	  private List<String> getCsrfCookieValues(HttpServletRequest request) {
		  _logger.debug("Getting csrf cookies"); //$NON-NLS-1$
		  List<String> csrfValues = new ArrayList<String>();
		  if (request.getCookies() != null) {
			  for (Cookie cookie : request.getCookies()) {
				  if (cookie.getName().startsWith("JSA_CSRF_")) {
					  String csrfValue = cookie.getValue();
					  _logger.debug( new StringBuilder("Csrf cookie found: ").append(cookie.getName()).toString());  //$NON-NLS-1$
					  csrfValues.add(csrfValue);
				  }
			  }	
		  }
		  if (csrfValues.isEmpty()) {
			  _logger.debug( "No csrf cookies found"); //$NON-NLS-1$
		  }
		  return csrfValues;
	  }	
	  
	  /**
	   * Expires every CSRF cookie with the same path and flags that setCsrfCookie used.
	   */
	  private void deleteCsrfCookieValues(HttpServletRequest request, HttpServletResponse response) {
		  _logger.debug("Deleting csrf cookies"); //$NON-NLS-1$
		  List<String> currentCsrfCookieNames = getCsrfCookieNames(request);
		  for (String currentCsrfCookieName : currentCsrfCookieNames) {
			  Cookie flushedCsrfCookie = new Cookie(currentCsrfCookieName,"");   //$NON-NLS-1$
			  flushedCsrfCookie.setSecure(shouldUseSecureCookies());
			  if (servletContext.getMajorVersion() >= 3) {
				  setHttpOnly(flushedCsrfCookie,false);
			  }
			  if (! AuthenticatorUtil.isEmpty(servletContext.getContextPath())) {
				  flushedCsrfCookie.setPath(servletContext.getContextPath());
			  }
			  flushedCsrfCookie.setMaxAge(0);
			  response.addCookie(flushedCsrfCookie);
		  }
	  }
	  
	  private void setHttpOnly(Cookie cookie, boolean value) {
		  cookie.setHttpOnly(value);
	  }
	  
	  /**
	   * Secure unless the disable_secure_cookies attribute says otherwise: a missing attribute
	   * gives true, a Boolean is negated, and any other value goes through Boolean.parseBoolean,
	   * so "TRUE" disables Secure while "yes" keeps it.
	   */
	  private boolean shouldUseSecureCookies() {
		Object disableSecureCookiesAttribute = servletContext.getAttribute("disable_secure_cookies"); 
		if (disableSecureCookiesAttribute == null) {
			return true;
		} else if (disableSecureCookiesAttribute instanceof Boolean) {
			return ! (Boolean) disableSecureCookiesAttribute;
		} else {			
			return !Boolean.parseBoolean(disableSecureCookiesAttribute.toString());
		}
	  } 
	  
	/**
	 * Does nothing when the configuration asks for no response on challenges; otherwise it sends a
	 * plain challenge without an id token hint or explicit return URI.
	 */
	private void requestAuthorization(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration authConfig, String clientId, String authUrl) throws AuthenticatorException {
		if (authConfig.produceResponseOnAuthorizationChallenge()) {
			requestAuthorization(request, response, authConfig, clientId, authUrl, null, null);
		}
	}
	
	/**
	 * Always sets 401 and WWW-Authenticate. For anything but an XHR, it also sets a CSRF cookie
	 * and puts the full authorization URL in the X-JSA-AUTHORIZATION-REDIRECT header. For
	 * browsers, it additionally sends challenge.html, whose script rebuilds the same URL with the
	 * current page location as return URI.
	 */
	public void requestAuthorization(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration authConfig, String clientId, String authUrl, String idTokenHint, String explicitRedirectUri) throws AuthenticatorException {
		boolean browserRequest = (Boolean) request.getAttribute(REQUEST_FROM_BROWSER);
		boolean xhrRequest = (Boolean) request.getAttribute(REQUEST_FROM_XHR);
		_logger.debug("Entering requestAuthorization with browserRequest=%b, xhrRequest=%b", browserRequest, xhrRequest); //$NON-NLS-1$

		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

		//In any case, include WWW-Authenticate
		AuthenticatorHelper.setWWWAuthenticateHeaders(response, null, null, authUrl, authConfig, !browserRequest);

		String csrfValue = null;

		// a response body is not relevant if the request comes from an xhrRequest
		if (!xhrRequest) {
			if (authUrl != null) {
				// When authUrl is known, the authorization server is checked through
				// AuthenticatorUtil before any redirect is built.
				AuthenticatorUtil.checkForValidAndRunningAuthorizationServer(AuthenticatorHelper.createInternalHttpClientSecurityConfiguration(servletContext), authUrl);
			}
			
			csrfValue = setCsrfCookie(response);
	
			String scopes = AuthenticatorHelper.serializeScopes(authConfig.getScopes());
			final String authorizeEndpoint = authenticatorHelper.getEndPoint("authorization_endpoint");
			
			String jsaCallBackBase = getJsaUri(request, authConfig.jsaServiceName());
			
			// choose the delimiter depending on whether the uri already has a query
			int indexOfQuestion = jsaCallBackBase.indexOf('?');
			String paramDelimiter; 
			if (indexOfQuestion > 0) {
				paramDelimiter = "&";
			} else {
				paramDelimiter = "?";
			}
			
			String jsaCallBack = jsaCallBackBase;
			// With an id token hint, the callback carries confirm=true, and extractIdentityCode
			// later rebuilds the same redirect URI for the code exchange.
			if (idTokenHint != null) {
				jsaCallBack = new StringBuilder(jsaCallBackBase).append(paramDelimiter).append("confirm=true").toString();				
			}
			
			try {
				String originalRequestUrl;
				if (explicitRedirectUri == null) {
					originalRequestUrl = getRequestUrl(request);
				} else {
					originalRequestUrl = explicitRedirectUri;
				}

				// For example, csrf value C and return URL U give the state
				// "security_token1=H(C)&security_token2=H(U)&return=enc(U)&scope=enc(S)&impersonation=true|false",
				// where H is hashValue; the whole state is then encoded once more as a single
				// parameter.
				String hashedSecurityToken1 = hashValue(csrfValue);
				String hashedSecurityToken2 = hashValue(originalRequestUrl);
				// security_token1 is the hash of the CSRF cookie, security_token2 the hash of the return url.
				String state = String.format("security_token1=%s&security_token2=%s&return=%s&scope=%s&impersonation=%s", hashedSecurityToken1, hashedSecurityToken2, 
											  codec.encode(originalRequestUrl), codec.encode(scopes), String.valueOf(authConfig.permitImpersonation()));
				String authRequestUriValue = String.format("%s?client_id=%s&response_type=code&state=%s&scope=%s&redirect_uri=%s", authorizeEndpoint, 
						 codec.encode(clientId), codec.encode(state),codec.encode(scopes), codec.encode(jsaCallBack));
				if (idTokenHint != null) {
					// The hint is appended without encoding and also forces the server to ask for
					// a fresh login.
					authRequestUriValue =  new StringBuilder(authRequestUriValue).append("&prompt=login&id_token_hint=").append(idTokenHint).toString();
				}
				response.addHeader("X-JSA-AUTHORIZATION-REDIRECT", authRequestUriValue);
			} catch (EncoderException e) {
				IMessage msg = _messages.message("Authenticator.SdkError");
				throw new AuthenticatorException( msg, "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}

			if (browserRequest) {
				response.setContentType(MessageFormat.format("{0};charset={1}", "text/html", "UTF-8")); //$NON-NLS-1$

				
				// These strings are JavaScript expressions evaluated in challenge.html;
				// securityTokenHashed1, securityTokenHashed2, returnUri and redirectUri name
				// variables that the served page must define.
				String js_state = String.format("'security_token1=' + securityTokenHashed1 + '&security_token2=' + securityTokenHashed2 + '&return=' + encodeURIComponent(returnUri) + '&scope=' +  encodeURIComponent('%s') + '&impersonation=' +  encodeURIComponent('%s')", scopes, String.valueOf(authConfig.permitImpersonation()));
				
				String js_authRequestUriValue = String.format("'%s?client_id=%s&response_type=code&state=' + encodeURIComponent(%s) + '&scope=' + encodeURIComponent('%s') + '&redirect_uri=' + encodeURIComponent(redirectUri)", 
						authorizeEndpoint, 
						clientId, 
						js_state, 
						scopes);
				
				if (idTokenHint != null) {
					js_authRequestUriValue = new StringBuilder(js_authRequestUriValue).append("+'&prompt=login&id_token_hint=").append(idTokenHint).append("'").toString();
				}
				
				// The script URLs point back at the jsa service with a crypto_js parameter, which
				// isJsaServiceWhichSkipsAuthentication lets through without authentication.
				String sha256Script = new StringBuilder(jsaCallBackBase).append(paramDelimiter).append(Sha256Parameter).toString();
				String encBase64Script = new StringBuilder(jsaCallBackBase).append(paramDelimiter).append(EncBase64Parameter).toString();

				IMessage titleMsg = _messages.message("Authenticator.ContactingAuthorizationServer");
				IMessage authPendingMsg = _messages.message("Authenticator.AuthenticationPending");

				Map<String, String> vars = new HashMap<String, String>();

				vars.put("%TITLE%", titleMsg.getClientString(request));
				vars.put("%SHA_256_SCRIPT%", sha256Script);
				vars.put("%ENC_BASE64_SCRIPT%", encBase64Script);
				vars.put("%CSRF_VALUE%", csrfValue);
				// Without an explicit return URI, the page uses its own location through the
				// JavaScript expression window.location.href; otherwise the URI is inserted as a
				// quoted string literal.
				vars.put("%RETURN_URI%", (explicitRedirectUri == null ? "window.location.href" : new StringBuilder("'").append(explicitRedirectUri).append("'").toString()));
				vars.put("%REDIRECT_URI%", jsaCallBack);
				vars.put("%AUTH_REQUEST_URI%", js_authRequestUriValue);

				String pendingMsg = authPendingMsg.getClientString(request);
				// JSON escaping keeps quotes and control characters in the localized message from
				// breaking the script it is placed in.
				String escapedMsg = JSONValue.escape(pendingMsg);
				vars.put("%AUTH_PENDING_MESSAGE%", escapedMsg);
				vars.put("%AUTH_JS_DEBUG%", Boolean.toString(Boolean.getBoolean(AUTHENTICATOR_JS_DEBUG)));

				try {
					// The page is sent with status 401 again, so browsers and scripts both see the
					// challenge status along with the HTML.
					AuthenticatorHelper.sendResource(response, HttpServletResponse.SC_UNAUTHORIZED, "/challenge.html", servletContext, vars, "text/html; charset=UTF-8");
				} catch (IOException e) {
					IMessage msg = _messages.message("SSOSDK.ContainerError"); //$NON-NLS-1$
					throw new AuthenticatorException(msg, "_container_io_exception", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);			
				}
			}

		}
					
	}

	/**
	 * SHA-256 over the UTF-8 bytes, Base64-encoded with the standard alphabet; 32 digest bytes
	 * always give a 44-character string, which the state carries only after URL encoding.
	 */
	private String hashValue(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] digestBytes = digest.digest(value.getBytes("UTF-8"));
			return Base64.encodeBase64String(digestBytes);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rebuilds the full URL the client asked for, query included, so the user returns to the same
	 * place after signing in.
	 */
	private String getRequestUrl(HttpServletRequest request) {
		StringBuffer servletRequestUrlWithoutQueryParameters = request.getRequestURL();
		String servletRequestUrlQueryParameters = request.getQueryString();
		if (servletRequestUrlQueryParameters == null) {
			return servletRequestUrlWithoutQueryParameters.toString();
		} else {
			return servletRequestUrlWithoutQueryParameters.append('?').append(servletRequestUrlQueryParameters).toString();
		}
	}
	
	/**
	 * Path "/" and no Max-Age make it a session cookie visible across the whole host; HttpOnly is
	 * not set.
	 */
	private void setAuthCompleteCookie(HttpServletResponse response) {
		Cookie authCompleteCookie = new Cookie(JSA_AUTH_COMPLETE_COOKIE, Boolean.TRUE.toString());
		authCompleteCookie.setSecure(shouldUseSecureCookies());
		authCompleteCookie.setPath("/");			
		response.addCookie(authCompleteCookie);
	}	
	
	private void deleteAuthCompleteCookie(HttpServletResponse response ) {
		Cookie authCompleteCookie = new Cookie(JSA_AUTH_COMPLETE_COOKIE, "");
		authCompleteCookie.setSecure(shouldUseSecureCookies());
		authCompleteCookie.setPath("/");		
		authCompleteCookie.setMaxAge(0);		
		response.addCookie(authCompleteCookie);
	}	
	
	
	/**
	 * Splits the state on '&' and reads each entry by prefix, cutting the name plus '='; return,
	 * scope and impersonation are URL-decoded once more. It returns {returnUri,
	 * csrfErrorDeveloperMessage, scope, impersonation}. Missing pieces raise a 500 and a return
	 * URI whose hash does not match raises a 503. A CSRF mismatch is only reported, so each caller
	 * decides whether it is fatal.
	 */
	private String[] parseStateParameter(HttpServletRequest request) throws AuthenticatorException {
		String state = request.getParameter("state");
		if (state == null) { 
			IMessage msg = _messages.message("Authenticator.SdkError"); //$NON-NLS-1$
			String contextUri = UriUtil.getAbsoluteContextUri(request);
			String params = request.getQueryString();
			String devMessage = String.format("The call to the signin or confirm service (%s) is unexpectedly missing a \"state\" parameter. Provided parameters are %s", contextUri, params);
			throw new AuthenticatorException( msg, "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage);	
		}
		// getParameter already removed the outer encoding, so the inner '&' separators are visible
		// here while the doubly encoded return and scope values still hold theirs.
		StringTokenizer st = new StringTokenizer(state, "&");
		String hashedSecurityTokenValue1 = null;
		String hashedSecurityTokenValue2 = null;
		String returnUri = null;
		String scope = null;
		String impersonation = null;
		while (st.hasMoreTokens()) {
			String stateElement = st.nextToken();
			try {
				if (stateElement.startsWith("security_token1")) {
					hashedSecurityTokenValue1 = stateElement.substring("security_token1".length() + 1);
				} else if (stateElement.startsWith("security_token2")) {
					hashedSecurityTokenValue2 = stateElement.substring("security_token2".length() + 1);
				} else if (stateElement.startsWith("return")) {
					returnUri = codec.decode(stateElement.substring("return".length() + 1));
				} else if (stateElement.startsWith("scope")) {
					scope = codec.decode(stateElement.substring("scope".length() + 1));
				} else if (stateElement.startsWith("impersonation")) {
					impersonation = codec.decode(stateElement.substring("impersonation".length() + 1));
				}
			} catch (DecoderException e) {
				IMessage msg = _messages.message("SSOSDK.SdkError"); //$NON-NLS-1$
				throw new AuthenticatorException( msg, "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);	
			}
		}
		
		boolean missingSecurityToken1 = hashedSecurityTokenValue1 == null || hashedSecurityTokenValue1.length() == 0;
		boolean missingSecurityToken2 = hashedSecurityTokenValue2 == null || hashedSecurityTokenValue2.length() == 0;
		
		if (missingSecurityToken1 || missingSecurityToken2) {
			IMessage msg = _messages.message("Authenticator.SdkError"); //$NON-NLS-1$
			String contextUri = UriUtil.getAbsoluteContextUri(request);
			String params = request.getQueryString();
			String devMessage;
			if (missingSecurityToken1) {
				devMessage = String.format("The call to the signin or confirm service (%s) is unexpectedly missing a \"security_token1\" parameter. Provided parameters are %s", contextUri, params);	
			} else {
				devMessage = String.format("The call to the signin or confirm service (%s) is unexpectedly missing a \"security_token2\" parameter. Provided parameters are %s", contextUri, params);	
			}
			throw new AuthenticatorException(msg, "sso_sdk_bug",HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage);
		} 
		if (scope == null) {
			IMessage msg = _messages.message("SSOSDK.SdkError"); //$NON-NLS-1$
			String contextUri = UriUtil.getAbsoluteContextUri(request);
			String params = request.getQueryString();
			String devMessage = String.format("The call to the signin or confirm service (%s) is unexpectedly missing a \"scope\" parameter. Provided parameters are %s", contextUri, params);	
			throw new AuthenticatorException(msg, "sso_sdk_bug",HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage);
		}
		if (impersonation == null) {
			IMessage msg = _messages.message("SSOSDK.SdkError"); //$NON-NLS-1$
			String contextUri = UriUtil.getAbsoluteContextUri(request);
			String params = request.getQueryString();
			String devMessage = String.format("The call to the signin or confirm service (%s) is unexpectedly missing an \"impersonation\" parameter. Provided parameters are %s", contextUri, params);	
			throw new AuthenticatorException(msg, "sso_sdk_bug",HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage);
		}		
		// Checked only when a return URI is present; the state from requestAuthenticationCheck has
		// no return entry and "none" as security_token2, so it passes here.
		if (returnUri != null && ! hashValue(returnUri).equals(hashedSecurityTokenValue2)) {
			StringBuilder devMessage = new StringBuilder( String.format("A possible open Redirect Attack has been detected where the redirection URI \"%s\" hashes to \"%s\" and the returned hashed value is \"%s\"", returnUri, hashValue(returnUri), hashedSecurityTokenValue2) );
			devMessage.append( String.format("%n  incoming state param is \"%s\"", state) );
			_logger.debug(devMessage.toString());
			IMessage msg = _messages.message("Authenticator.OpenRedirectAttack"); //$NON-NLS-1$
			throw new AuthenticatorException(msg, "_open_redirect_attack", HttpServletResponse.SC_SERVICE_UNAVAILABLE, devMessage.toString());	
		}
		// Any one matching CSRF cookie is enough; several may exist when challenges ran side by
		// side.
		boolean foundMatchingCsrfCookie = false;
		List<String> csrfCookies = getCsrfCookieValues(request);
		for (String csrfCookie : csrfCookies ) {
			String hashedCsrfCookie = hashValue(csrfCookie);  
			foundMatchingCsrfCookie = hashedCsrfCookie.equals(hashedSecurityTokenValue1);
			if (foundMatchingCsrfCookie) {
				break;
			}
		}
		String csrfErrorDeveloperMessage = null;
		if ( ! foundMatchingCsrfCookie ) {
			StringBuilder devMessage = new StringBuilder( String.format("A CSRF attack has been detected! None of the CSRF cookies match the hashed value \"%s\"", hashedSecurityTokenValue1) );
			for (String csrfCookie : csrfCookies ) {
				devMessage.append( String.format("%n  cookie \"%s\" hashes to \"%s\"", csrfCookie, hashValue(csrfCookie))) ;
			}
			devMessage.append( String.format("%n  incoming state param is \"%s\"", state)) ;
			_logger.debug(devMessage.toString());
			csrfErrorDeveloperMessage = devMessage.toString();
		} 
		return new String[]{returnUri, csrfErrorDeveloperMessage, scope, impersonation};
	}
	
	/**
	 * Relative post-logout URIs are resolved against the application context and normalized, then
	 * encoded. The response becomes a 302 to the end-session location with the principal's id
	 * token and Cache-Control no-store. The principal must be a JsaPrincipal because of the cast
	 * below.
	 */
	public void setAuthServerSignoutRedirect(IJsaPrincipal jsaPrincipal,
				HttpServletRequest request, HttpServletResponse response,
				String postLogoutUri) throws AuthenticatorException {
		String encodedPostLogoutUri = null;
		if (postLogoutUri != null && !postLogoutUri.isEmpty()) {
			try {
				if (! new URI(postLogoutUri).isAbsolute()) {
					postLogoutUri = URI.create(UriUtil.getAbsoluteContextUri(request, postLogoutUri)).normalize().toString();
				}
				encodedPostLogoutUri = codec.encode(postLogoutUri);				
			} catch (EncoderException e) {
				IMessage msg = _messages.message("Authenticator.SdkError");
				throw new AuthenticatorException( msg, "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);				
			} catch (URISyntaxException e) {
				IMessage msg = _messages.message("SSOSDK.ApplicationError");
				throw new AuthenticatorException(msg, "_bad_syntax_logout_landing_page_uri", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}
		}
		String id_token = ((JsaPrincipal)jsaPrincipal).getIdToken();
		String redirectLocation = authenticatorHelper.getEndSessionRedirectLocation(id_token, encodedPostLogoutUri);
		response.setStatus(HttpServletResponse.SC_FOUND);
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Location", redirectLocation);
	}	
	
	/**
	 * Resolves only the path part of the service name against the context and re-appends any query
	 * unchanged; for example "jsa?mode=x" becomes the absolute URI of "jsa" followed by "?mode=x".
	 */
	private String getJsaUri(HttpServletRequest request, String jsaServiceName) {
		if (jsaServiceName == null) {
		  throw new IllegalArgumentException("Unexpected empty jsa service name");
		}
		int indexOfQuestion = jsaServiceName.indexOf('?');
		if (indexOfQuestion >=0) {
			String pathParts = jsaServiceName.substring(0, indexOfQuestion);
			String remnants = jsaServiceName.substring(indexOfQuestion);
			return new StringBuilder( UriUtil.getAbsoluteContextUri(request, pathParts) ).append(remnants).toString();
		}
		return UriUtil.getAbsoluteContextUri(request, jsaServiceName);
	}
	
	/**
	 * Handles the callback of a confirmation round trip and returns the return URI with a
	 * confirmation_state parameter holding the code and the redirect URI used, so confirmIdentity
	 * can later redeem the code. Unlike setIdentityFromAuthCodeFlow, a CSRF mismatch is always
	 * fatal here. error=login_required returns the return URI unchanged, and any other error
	 * raises a 502.
	 */
	public String extractIdentityCode(HttpServletRequest request, String jsaServiceName) throws AuthenticatorException {
		String[] parms = parseStateParameter(request);
		String userProvidedRedirectUri = parms[0];

		String csrfErrorDeveloperMessage = parms[1];
		if (csrfErrorDeveloperMessage != null) {
			IMessage msg = _messages.message("Authenticator.CsrfAttack");
			throw new AuthenticatorException(msg, "_csrf_attack",HttpServletResponse.SC_SERVICE_UNAVAILABLE, csrfErrorDeveloperMessage);
		}
		
		String error = request.getParameter("error");
		if (error != null) {
			if ( "login_required".equals(error) ) { 
				return userProvidedRedirectUri;
			} else {
				throwUnexpectedResponseTypeErrorForBearer(request, "unexpected_auth_endpoint_response");
				return null;
			}
		}
		String code = request.getParameter("code");
		if (code == null) {
			IMessage msg = _messages.message("Authenticator.SdkError"); //$NON-NLS-1$
			String devMessage = String.format("The call to the confirm callback service is unexpectedly missing a \"code\" parameter");
			throw new AuthenticatorException( msg, "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage); //$NON-NLS-1$	
		}
		String redirectUri = getJsaUri(request, jsaServiceName);
		
		// choose the delimiter depending on whether the uri already has a query
		int indexOfQuestion = redirectUri.indexOf('?');
		String paramDelimiter; 
		if (indexOfQuestion > 0) {
			paramDelimiter = "&";
		} else {
			paramDelimiter = "?";
		}
		// The redirect URI must equal the one sent to the authorization endpoint, which carried
		// confirm=true when an id token hint was used, or the server would refuse the code
		// exchange.
		redirectUri = new StringBuilder(redirectUri).append(paramDelimiter).append("confirm").append("=true").toString();
		
		String state;
		try {
			// The inner redirect_uri is encoded, then the whole "code=...&redirect_uri=..." string
			// again, so it survives as one query parameter value.
			state = codec.encode(String.format("%s=%s&%s=%s", "code", code, "redirect_uri", codec.encode(redirectUri)));
		} catch (EncoderException e) {
			IMessage msg = _messages.message("Authenticator.SdkError");
			throw new AuthenticatorException( msg, "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
		indexOfQuestion = userProvidedRedirectUri.indexOf('?');
		if (indexOfQuestion > 0) {
			paramDelimiter = "&";
		} else {
			paramDelimiter = "?";
		}
		
		return new StringBuilder(userProvidedRedirectUri).append(paramDelimiter).append("confirmation_state").append("=").append(state).toString();
	}

	/**
	 * Returns false for a null state or an invalid_grant answer, and otherwise whether the subject
	 * of the returned id token equals the current principal's user id. Client parameters must be
	 * complete, since initializeParameters(false) throws instead of returning null.
	 */
	public boolean confirmIdentity(JsaPrincipal jsaPrincipal, String confirmationState)
				throws AuthenticatorException {

		if (confirmationState == null) {
			return false;
		}
		String[] clientIdAndSecret = initializeParameters(false);
		final String clientId = clientIdAndSecret[0];
		final String clientSecret = clientIdAndSecret[1];
		
		String code = null;
		String redirectUri = null;
		
		StringTokenizer st = new StringTokenizer(confirmationState, "&");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// Entries are matched by prefix and cut after the name plus '='; the redirect URI is
			// decoded once below because extractIdentityCode encoded it twice.
			if (token.startsWith("code")) {
				code = token.substring("code".length() + 1);
			} else if (token.startsWith("redirect_uri")) {		
				redirectUri = token.substring("redirect_uri".length() + 1);
			}
		}
		if (code != null && redirectUri != null) {
			try {
				redirectUri = codec.decode(redirectUri);
			} catch (DecoderException e) {
				IMessage msg = _messages.message("Authenticator.SdkError");
				throw new AuthenticatorException( msg, "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}
			
			HttpPost postAuthCodeRequest = authenticatorHelper.getAuthorizationCodeRequest(clientId, clientSecret, code, redirectUri);
			return execute(postAuthCodeRequest, new IResponseHandler<Boolean>() {

				@Override
				public Boolean handle(HttpResponse postAuthCodeResponse)
						throws AuthenticatorException, IOException {
					int status = postAuthCodeResponse.getStatusLine().getStatusCode();
					JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(postAuthCodeResponse.getEntity())));
					if (status == HttpServletResponse.SC_OK) {
						String bearerType = (String) jsonObject.get("token_type");
						if (bearerType != null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH))) {
							String idToken = (String) jsonObject.get("id_token");
							JsaClaims jsaClaims;
							try {
								// The returned id token is parsed and verified before its subject
								// is trusted; parse or signature failures become a 502.
								jsaClaims = JWTTokenUtil.parseAndVerifyJWTToken(idToken, null);
							} catch (ParseException e) {
								IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
								throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", HttpServletResponse.SC_BAD_GATEWAY, e);
							} catch (JOSEException e) {
								IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
								throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", HttpServletResponse.SC_BAD_GATEWAY, e);
							}
							String subject = jsaClaims.getSubject();
							String currentUserId = jsaPrincipal.getUserId();
							return subject.equals(currentUserId);
						} else {
							IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
							String devMessage = "The AS is returning something other than the bearer type";
							throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", HttpServletResponse.SC_BAD_GATEWAY, devMessage);	
						}
					} else {
						String errorCode = (String) jsonObject.get("error");
						if (errorCode != null && "invalid_grant".equals(errorCode)) {
							return false;
						} 
						throwUnexpectedResponseTypeError(postAuthCodeResponse, "unexpected_token_endpoint_response", jsonObject);							
						return false;
					}
				}
				
			});
		} else {
			IMessage msg = _messages.message("Authenticator.SdkError"); //$NON-NLS-1$
			String devMessage = String.format("The provided confirmation state %s is unexpectedly missing either a code or a redirectUri", confirmationState);
			throw new AuthenticatorException( msg, "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage); //$NON-NLS-1$	
		}
	}

	/**
	 * The attribute is optional and null is returned without it; when present it must be a Map,
	 * whose value types are assumed to be String arrays by the unchecked cast.
	 */
	private Map<String, String[]> getGroupRolesMap() throws AuthenticatorException {
		Object groupRolesMapAsObject = servletContext.getAttribute("group_roles_mapping");
		if (groupRolesMapAsObject != null) {
			if (groupRolesMapAsObject instanceof Map<?,?>) {
				return (Map<String, String[]>) groupRolesMapAsObject;
			} else {
				IMessage msg = _messages.message("SSOSDK.ApplicationError");
				String devMessage = String.format("The servlet context has the attribute \"%s\" but it isn't of the required type of Map<String, String[]>", "group_roles_mapping");
				throw new AuthenticatorException(msg, "group_roles_parameter_not_map", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Completes the authorization code flow at the jsa service: validates the state, redeems the
	 * code at the token endpoint with the jsa URI as redirect_uri, and binds the resulting
	 * principal to a new identity cookie unless the same user already has a session. It returns
	 * the wrapped request with the return URI as an attribute, or null after error=login_required.
	 */
	public HttpServletRequest setIdentityFromAuthCodeFlow(HttpServletRequest request, HttpServletResponse response, String jsaServiceName, ISignoutAction signoutAction, long sessionLength) throws AuthenticatorException {

		String[] clientIdAndSecret = initializeParameters(false);
		final String clientId = clientIdAndSecret[0];
		final String clientSecret = clientIdAndSecret[1];
		Map<String, String[]> groupRolesMap = getGroupRolesMap();
		String[] parms = parseStateParameter(request);
		String redirectUri = parms[0];
		String csrfErrorDeveloperMessage = parms[1];
		String askingScope = parms[2]; 
		String impersonation = parms[3]; 
		
		String error = request.getParameter("error");
		if (error != null) {
			// This is the reply to a prompt=none check from requestAuthenticationCheck: the user
			// has left the authorization server, so the sign-out action runs for the old principal
			// and the local session and identity cookie are removed.
			if ( "login_required".equals(error) ) {
				_logger.debug( "The signin service encountered a scenario with prompt=none indicating the user is no longer signed in" ); //$NON-NLS-1$
				// The user is no longer signed in.
				String identityCookie = getIdentityCookieValue(request);
				if (identityCookie != null) {
					if (signoutAction != null) {
						JsaPrincipal oldJsaPrincipal = getJsaPrincipalForIdentity(identityCookie, clientSecret, groupRolesMap);
						if (oldJsaPrincipal != null) {
							_logger.debug("The signout action was performed for user %s", oldJsaPrincipal.getUserId());
							signoutAction.signoutAction(oldJsaPrincipal, null);
						}
					}
					clearApplicationAuthenticationState(response, identityCookie, true); // removes state and deletes identity cookie
				}	
				return null; // Cannot be handled any further. Caller is responsible for knowing what do do with this null.
			} else {
				throwUnexpectedResponseTypeErrorForBearer(request, "unexpected_auth_endpoint_response");	
				return null;
			}
		}
		
		final String code = request.getParameter("code");
		if (code == null) {
			IMessage msg = _messages.message("Authenticator.SdkError"); //$NON-NLS-1$
			String devMessage = String.format("The call to the signin service is unexpectedly missing a \"code\" parameter");
			throw new AuthenticatorException( msg, "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage); //$NON-NLS-1$	
		}
		_logger.debug("Received the oauth2 auth code flow's code");
		
		// A missing session_state is logged as a warning only; the principal is then built with a
		// null session state.
		final String sessionState = request.getParameter("session_state");
		if (sessionState == null) {
			IMessage msg = _messages.message("SSOSDK.ApplicationError");
			_logger.warn(msg);
		} else {
			_logger.debug("The oauth2 auth code flow's session state is %s", sessionState);
		}

		String jsaUri = getJsaUri(request, jsaServiceName);
		_logger.debug("The jsa service uri is %s", jsaUri);
		
		// The redirect_uri must match the one sent with the authorization request, which for this
		// path is the plain jsa URI without confirm=true.
		HttpPost postAuthCodeRequest = authenticatorHelper.getAuthorizationCodeRequest(clientId, clientSecret, code, jsaUri);
		
		HttpServletRequest result = execute(postAuthCodeRequest, new IResponseHandler<HttpServletRequest>() {

			@Override
			public HttpServletRequest handle(HttpResponse postAuthCodeResponse)
						throws AuthenticatorException, IOException {
				int status = postAuthCodeResponse.getStatusLine().getStatusCode();
				JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(postAuthCodeResponse.getEntity())));
				
				if (status == HttpServletResponse.SC_OK) {
					String bearerType = (String) jsonObject.get("token_type");
					if (bearerType != null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH))) {
						String accessToken = (String) jsonObject.get("access_token");
						_logger.debug("Received the access token");
						String refreshToken = (String) jsonObject.get("refresh_token");
						_logger.debug("Received the refresh token");
						String idToken = (String) jsonObject.get("id_token");
						_logger.debug("Received the id_token");						
						Long expiresInS = (Long) jsonObject.get("expires_in");
						// expires_in is in seconds relative to now; for example 3600 gives an
						// expiry one hour after the response arrives.
						long expiryTimeInMs = System.currentTimeMillis() + expiresInS * 1000l;
						if (_logger.isDebugEnabled()) {
							_logger.debug("The expiry time is %s", DateFormatterUtil.formatTimeISO8601(new Date(expiryTimeInMs)));
						}
						String scope = (String) jsonObject.get("scope");
						_logger.debug("The scope is %s",scope);
						
						// The scope granted by the server wins; otherwise the scope recorded in
						// the state when the flow began is used.
						boolean[] retrievedScope = ((scope == null) ? AuthenticatorHelper.parseScopes(askingScope) : AuthenticatorHelper.parseScopes(scope));

						JsaPrincipal userIdentity = new JsaPrincipal(idToken, refreshToken, Boolean.parseBoolean(impersonation), accessToken, expiryTimeInMs, sessionState, Authenticator.this, clientId, clientSecret, retrievedScope, groupRolesMap);
						synchronized (authCodeFlowSessionLock) {
							String identityCookie = getIdentityCookieValue(request);
							JsaPrincipal oldJsaPrincipal = (identityCookie == null ? null : getJsaPrincipalForIdentity(identityCookie, clientSecret, groupRolesMap));
							if ( oldJsaPrincipal == null || ( ! oldJsaPrincipal.getUserId().equals(userIdentity.getUserId()) ) ) {
								// A CSRF mismatch is only fatal when a new session would be
								// created; a returning user who already holds a session for the
								// same user id is let through.
								if (csrfErrorDeveloperMessage != null) {
									// A new session is only started with a matching CSRF cookie.
									IMessage msg = _messages.message("Authenticator.CsrfAttack");
									throw new AuthenticatorException(msg, "_csrf_attack",HttpServletResponse.SC_SERVICE_UNAVAILABLE, csrfErrorDeveloperMessage);
								}
								if (signoutAction != null && oldJsaPrincipal != null) {
									_logger.debug("The signout action was performed for user %s", oldJsaPrincipal.getUserId());
									signoutAction.signoutAction(oldJsaPrincipal, null);
								}
								if (identityCookie != null) {
									clearApplicationAuthenticationState(response, identityCookie, false);
								}
								final String newIdentityCookie = setIdentityCookie(response);
								setJsaPrincipalForIdentity(newIdentityCookie, userIdentity, signoutAction, sessionLength );								
							} else {
								// The existing session and its tokens are kept, and the tokens
								// just obtained are dropped.
								userIdentity = oldJsaPrincipal;
							}
						}
						return new AuthenticatedHttpRequest(request, userIdentity);

					} else {
						IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
						String devMessage = "The AS is returning something other than the bearer type";
						throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", HttpServletResponse.SC_BAD_GATEWAY, devMessage);	
					}
				} else {
					String errorCode = (String) jsonObject.get("error");
					if (errorCode != null && "invalid_client".equals(errorCode)) {
						IMessage msg = _messages.message("SSOSDK.ApplicationError"); //$NON-NLS-1$
						String errDesc = (String) jsonObject.get("error_description");
						String devMessage = String.format("status: %d, errorCode: %s, description: %s", status, errorCode, (errDesc != null ? errDesc : "The provided client credentials are wrong")); //$NON-NLS-1$
						throw new AuthenticatorException(msg, "_invalid_client_credentials", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage);
					} 
					throwUnexpectedResponseTypeError(postAuthCodeResponse, "unexpected_token_endpoint_response", jsonObject);				
					return null; // compiler demands it
				}
			}
			
		});

		// result is never null here: every branch of the handler either returns a wrapped request
		// or throws.
		result.setAttribute(REDIRECT_URI_ATTRIBUTE_NAME, redirectUri);

		return result;
	}

	//actual mechanics of client creds flow
	private AccessToken clientCreds(final String clientId, final String clientSecret, final boolean[] askingScope, final AccessToken accessToken) throws AuthenticatorException {
		if (clientId == null) {
			throw new IllegalArgumentException("clientId cannot be null at this point");
		}
		if (clientSecret == null) {
			throw new IllegalArgumentException("clientSecret cannot be null at this point");
		}
		
		final HttpPost clientCredentialsRequest = authenticatorHelper.getClientCredentialsGrantParms(clientId, clientSecret, askingScope);
		return execute(clientCredentialsRequest, new IResponseHandler<AccessToken>() {

			@Override
			public AccessToken handle(HttpResponse clientCredentialsResponse)
					throws AuthenticatorException, IOException {
				int status = clientCredentialsResponse.getStatusLine().getStatusCode();
				JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(clientCredentialsResponse.getEntity())));
				if (status == HttpServletResponse.SC_OK) {
					String bearerType = (String) jsonObject.get("token_type");
					if (bearerType != null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH))) {					
						String newAccessTokenValue = (String) jsonObject.get("access_token");
						Long expiresInInS = (Long) jsonObject.get("expires_in");
						long expiryTime = System.currentTimeMillis() + expiresInInS * 1000l;
						String retrievedScope = (String) jsonObject.get("scope");
						boolean[] scope = retrievedScope == null ? askingScope : AuthenticatorHelper.parseScopes(retrievedScope);
						// a granted scope that differs from the asked scope is accepted as is
						AccessToken newAccessToken;
						if (accessToken == null) {
							newAccessToken = new AccessToken(newAccessTokenValue, expiryTime, clientId, clientSecret, true, scope, clientId );							
						} else {
							newAccessToken = accessToken;
							newAccessToken.setAccessToken(newAccessTokenValue);
							newAccessToken.setExpiryTime(expiryTime);
							newAccessToken.setScope(scope);
						}
						if (_logger.isDebugEnabled()) {
							_logger.debug("Obtained a new access token via client credentials: \n%s", newAccessToken ); //$NON-NLS-1$
						}					
						return newAccessToken;
						
					} else {
						IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
						String devMessage = "The AS is returning something other than the bearer type";
						throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", HttpServletResponse.SC_BAD_GATEWAY, devMessage);	
					}
				} else {
					throwUnexpectedResponseTypeError(clientCredentialsResponse, "unexpected_token_endpoint_response", jsonObject);				
					return null; // compiler demands it
				}
			}
			
		});		
	}
	
	// actual mechanics of the impersonation stuff
	public AccessToken impersonate(final String clientId, final String clientSecret, final String userId, final boolean[] askingScope, final AccessToken accessToken) throws AuthenticatorException {
		if (clientId == null) {
			throw new IllegalArgumentException("clientId cannot be null at this point");
		}
		if (clientSecret == null) {
			throw new IllegalArgumentException("clientSecret cannot be null at this point");
		}
		
		final HttpPost impersonationRequest = authenticatorHelper.getJwtBearerGrantParms(clientId, clientSecret, userId, askingScope);
		return execute(impersonationRequest, new IResponseHandler<AccessToken>() {

			@Override
			public AccessToken handle(HttpResponse impersonationResponse)
					throws AuthenticatorException, IOException {
				int status = impersonationResponse.getStatusLine().getStatusCode();
				JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(impersonationResponse.getEntity())));
				if (status == HttpServletResponse.SC_OK) {
					String bearerType = (String) jsonObject.get("token_type");
					if (bearerType != null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH))) {					
						String newAccessTokenValue = (String) jsonObject.get("access_token");
						Long expiresInInS = (Long) jsonObject.get("expires_in");
						long expiryTime = System.currentTimeMillis() + expiresInInS * 1000l;
						String retrievedScope = (String) jsonObject.get("scope");
						boolean[] scope = retrievedScope == null ? askingScope : AuthenticatorHelper.parseScopes(retrievedScope);
						if (accessToken == null) {
							AccessToken newAccessToken = new AccessToken(newAccessTokenValue, expiryTime, clientId, clientSecret, true, scope, clientId );							
							if (_logger.isDebugEnabled()) {
								_logger.debug("Obtained a new access token via impersonation: \n%s", newAccessToken ); //$NON-NLS-1$
							}					
							return newAccessToken;
						} else {
							accessToken.setAccessToken(newAccessTokenValue);
							accessToken.setExpiryTime(expiryTime);
							accessToken.setScope(scope);
							if (_logger.isDebugEnabled()) {
								_logger.debug("Obtained a new access token via impersonation: \n%s", accessToken ); //$NON-NLS-1$
							}				
							return accessToken;
						}
						
					} else {
						IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
						String devMessage = "The AS is returning something other than the bearer type";
						throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", HttpServletResponse.SC_BAD_GATEWAY, devMessage);	
					}
				} else {
					String errorCode = (String) jsonObject.get("error");
					if (errorCode != null && "invalid_grant".equals(errorCode)) {
						String errDesc = (String) jsonObject.get("error_description");
						String devMessage = new StringBuilder("status: ").append(status)
								.append(" errorCode: ").append(errorCode)
								.append(" description: ")
								.append ( errDesc != null ? errDesc : "An invalid grant was received implying an invalid user id for impersonation" )
								.toString();
						throw new AuthenticatorException("_unknown_user_id_for_impersonation", devMessage);
					} else {
						throwUnexpectedResponseTypeError(impersonationResponse, "unexpected_token_endpoint_response", jsonObject);				
						return null; // compiler demands it
					}
					
				}
			}
			
		});		
	}

	/**
	 * Updates the given AccessToken in place from the refresh grant; the old refresh token is kept
	 * when the server sends no new one. invalid_grant returns quietly and leaves the token as it
	 * was, so callers must check its expiry afterwards.
	 */
	public void refreshAccessToken(final String clientId, final String clientSecret, final String refreshToken, final boolean[] currentScope, final AccessToken accessToken) throws AuthenticatorException {
		if (refreshToken==null) {
			throw new IllegalArgumentException("refreshToken cannot be null at this point");
		}
		if (clientId == null) {
			throw new IllegalArgumentException("clientId cannot be null at this point");
		}
		if (clientSecret == null) {
			throw new IllegalArgumentException("clientSecret cannot be null at this point");
		}
		
		HttpPost refreshTokenRequest = authenticatorHelper.getRefreshTokenGrantParms(clientId, clientSecret, refreshToken);
		execute(refreshTokenRequest, new IResponseHandler<Void>() {

			@Override
			public Void handle(HttpResponse refreshTokenResponse)
					throws AuthenticatorException, IOException {
				int status = refreshTokenResponse.getStatusLine().getStatusCode();
				JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(refreshTokenResponse.getEntity())));
				if (status == HttpServletResponse.SC_OK) {
					String bearerType = (String) jsonObject.get("token_type");
					if (bearerType != null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH))) {					
						String newAccessTokenValue = (String) jsonObject.get("access_token");
						Long expiresInInS = (Long) jsonObject.get("expires_in");
						long expiryTime = System.currentTimeMillis() + expiresInInS * 1000l;
						String newRefreshToken = (String) jsonObject.get("refresh_token");
						if (newRefreshToken == null) {
							newRefreshToken = refreshToken;
						}
						String retrievedScope = (String) jsonObject.get("scope");
						boolean[] scope;
						if (retrievedScope != null) {
							scope = AuthenticatorHelper.parseScopes(retrievedScope);
						} else {
							scope = currentScope;
						}
						accessToken.setAccessToken(newAccessTokenValue);
						accessToken.setExpiryTime(expiryTime);
						accessToken.setRefreshToken(newRefreshToken);
						accessToken.setScope(scope);
						if (_logger.isDebugEnabled()) {
							_logger.debug("Obtained a new access token via the refresh flow: \n%s", accessToken ); //$NON-NLS-1$
						}					
						return null;
						
					} else {
						IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
						String devMessage = "The AS is returning something other than the bearer type";
						throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", HttpServletResponse.SC_BAD_GATEWAY, devMessage);	
					}
				} else {
					String errorCode = (String) jsonObject.get("error");
					if (errorCode != null && "invalid_grant".equals(errorCode)) {
						// the access token is left unchanged
						return null;
					} else {						
						throwUnexpectedResponseTypeError(refreshTokenResponse,  "unexpected_token_endpoint_response", jsonObject);				
						return null; // compiler demands it
					}
				}
			}
			
		});
	}
	
	/**
	 * Double-checked lookup keyed only by user id: the first call for a user impersonates and
	 * caches, and later calls get the cached token whatever clientId or scope they pass. A null
	 * scope asks for all four scope flags.
	 */
	public AccessToken accessTokenAsUser( String clientId, String clientSecret, String userId, String[] scope ) throws AuthenticatorException {
		AccessTokenCacheEntry accessTokenCacheEntry =
				impersonatedUserAccessTokenCache.get(userId);
		if (accessTokenCacheEntry == null) {
			synchronized (impersonationLock) {
				accessTokenCacheEntry = 
						impersonatedUserAccessTokenCache.get(userId);
				if (accessTokenCacheEntry == null) {
					AccessToken newAccessToken = 
							impersonate(clientId, clientSecret, userId, (scope == null ? new boolean[]{true,true,true,true} : AuthenticatorHelper.parseScopes(scope)), null);
					accessTokenCacheEntry = 
							impersonatedUserAccessTokenCache.put(userId, 
									newAccessToken);			
				}
			}
		}
		return accessTokenCacheEntry.getAccessToken();		
	}
	
	/**
	 * The functional token is created once under the lock and afterwards renewed in place when
	 * expired, through clientCreds with the existing object. Only index 1 of the scope array, the
	 * general scope, is requested.
	 */
	public AccessToken accessTokenAsFunctionalUser(String clientId, String clientSecret) throws AuthenticatorException {

		// first check
		AccessToken _functionalUserAccessToken = functionalUserAccessToken;
		if (_functionalUserAccessToken == null) {
			synchronized (functionalUserAccessTokenLock) {				
				// second check
				_functionalUserAccessToken = functionalUserAccessToken;
				if (_functionalUserAccessToken == null) {
					functionalUserAccessToken = _functionalUserAccessToken = 
							clientCreds(clientId, clientSecret, new boolean[]{false, true,false,false}, null);
				}
			}			
		}
		// third check and set as part of the method
		if (_functionalUserAccessToken.hasExpired()) {
			clientCreds(clientId, clientSecret, new boolean[]{false, true,false,false}, _functionalUserAccessToken);
		}
		return _functionalUserAccessToken;
	}

	/**
	 * Fetches the coverage map when it has expired or force is set. Expiry comes from
	 * Cache-Control max-age, otherwise a default applies, and each entry is normalized with a
	 * trailing '/'. Callers hold coverageLock, which also protects the field updates made inside
	 * the handler.
	 */
	private void updateCoverageMap(boolean force) throws AuthenticatorException {
		long now = System.currentTimeMillis();
		if ( now > coverageExpiryTime || force ) {
			HttpGet getCoverageMapRequest = authenticatorHelper.getCoverageMap();
			execute(getCoverageMapRequest, new IResponseHandler<Void>() {
		
				@Override
				public Void handle(HttpResponse getCoverageMapResponse)
						throws AuthenticatorException, IOException {
					int status = getCoverageMapResponse.getStatusLine().getStatusCode();
					if (status == HttpServletResponse.SC_OK) {
						JSONArray jsonArray = JSONArray.parse(new StringReader(EntityUtils.toString(getCoverageMapResponse.getEntity())));
						Header cacheControl = getCoverageMapResponse.getFirstHeader("Cache-Control");
						if (cacheControl != null ) {
							boolean changedExpiry = false;
							for (HeaderElement headerElement : cacheControl.getElements()) {
								String elName = headerElement.getName().toLowerCase(Locale.ENGLISH);
								if (elName.equals("max-age")) {
									String maxAgeInSeconds = headerElement.getValue();
									// max-age is in seconds; for example 300 gives an expiry
									// 300,000 ms from now.
									long expiryTime = System.currentTimeMillis() + Long.valueOf( maxAgeInSeconds ) * 1000l;
									coverageExpiryTime = expiryTime;
									changedExpiry = true;
									if (_logger.isDebugEnabled()) {
										_logger.debug("Found cache control of coverage map set to %s seconds", maxAgeInSeconds ); //$NON-NLS-1$
									}
									break;
								}
							}
							if (! changedExpiry) {
								// default expiry time when no max-age is given
								coverageExpiryTime = now + 216 * 10 * 10 * 10 * 1000l;
							}
						} else {
							// default expiry time when no cache control is given
							coverageExpiryTime = now + 216 * 10 * 10 * 10 * 1000l;
						}
						if (_logger.isDebugEnabled()) {
							_logger.debug("New coverage map expiry time is %s", new Date(coverageExpiryTime)); //$NON-NLS-1$
							_logger.debug("Obtained a coverage map: \n%s", jsonArray ); //$NON-NLS-1$
						}
						// The array is replaced before it is filled, and any entry that is not a
						// string aborts the update with a 502.
						coverageMap = new URI[jsonArray.size()];
						int i = 0;
						for (Object jsonString : jsonArray) {
							if (!(jsonString instanceof String)) {
								IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
								String devMessage = String.format("Coverage map not following protocol defined response: %s", jsonArray);
								throw new AuthenticatorException(msg, "unexpected_coverage_map_endpoint_response", HttpServletResponse.SC_BAD_GATEWAY, devMessage);
							}
							String coverageMapUri = (String) jsonString;
							// A trailing '/' is added so entries are compared in the same form as
							// request URIs in isCoveredBySsoGroup; for example "x/app" is stored
							// as "x/app/".
							if (coverageMapUri.charAt(coverageMapUri.length()-1) != '/') {
								coverageMapUri = new StringBuilder(coverageMapUri).append('/').toString();
							}
							coverageMap[i] = URI.create(coverageMapUri).normalize();
							i++;
						}
						return null;
						
					} else {
						throwUnexpectedResponseTypeError(getCoverageMapResponse,  "unexpected_coverage_map_endpoint_response");
						return null; // compiler demands it
					}
				}
			});
		}		
	}
	
	/**
	 * Refreshes the map if needed and returns its entries as strings, all under coverageLock so
	 * the array cannot be replaced while it is copied.
	 */
	@Override
	public List<String> getCoverageMap(boolean force) throws AuthenticatorException {
		synchronized (coverageLock) {
			updateCoverageMap(force);
			List<String> result = new ArrayList<String>(coverageMap.length); 
			for (int i = 0; i< coverageMap.length; i++) {
				result.add( coverageMap[i].toString() );
			}
			return result;
		}
	}
	
	/**
	 * Appends '/' to the request URI when missing, so it has the same form as the stored entries,
	 * and normalizes it; it then tests it with UriUtil.startsWith against each entry and returns
	 * true on the first match.
	 */
	protected boolean isCoveredBySsoGroup(String requestUri) throws AuthenticatorException {
		
		if (requestUri.charAt(requestUri.length()-1) != '/') {
			requestUri = new StringBuilder(requestUri).append('/').toString();
		}
		
		URI normalizedRequestUri = URI.create(requestUri).normalize();
		
		synchronized (coverageLock) {
			updateCoverageMap(false);
			for (URI coverageMapEntry : coverageMap) {
				if ( UriUtil.startsWith(normalizedRequestUri, coverageMapEntry) ) {
					return true;
				} 
			}
			return false;
		}
		
	}
	
	/**
	 * Returns the user info JSON on 200, adding "exp" as an absolute time in milliseconds when
	 * Cache-Control has max-age. It returns null for other statuses, unless WWW-Authenticate names
	 * an error code other than invalid_token, invalid_request or insufficient_scope, which raises
	 * a 502.
	 */
	public JSONObject getUserInfo(String accessTokenValue) throws AuthenticatorException {
		HttpGet getUserInfoRequest = authenticatorHelper.getUserInfoParms(accessTokenValue);

		return execute(getUserInfoRequest, new IResponseHandler<JSONObject>() {

			@Override
			public JSONObject handle(HttpResponse getUserInfoResponse)
					throws AuthenticatorException, IOException {
				int status = getUserInfoResponse.getStatusLine().getStatusCode();
				if (status == HttpServletResponse.SC_OK) {
					JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(getUserInfoResponse.getEntity())));
					Header cacheControl = getUserInfoResponse.getFirstHeader("Cache-Control");
					if (cacheControl != null ) {
						for (HeaderElement headerElement : cacheControl.getElements()) {
							String elName = headerElement.getName().toLowerCase(Locale.ENGLISH);
							if (elName.equals("max-age")) {
								String maxAgeInSeconds = headerElement.getValue();
								long expiryTime = System.currentTimeMillis() + Long.valueOf( maxAgeInSeconds ) * 1000l;
								jsonObject.put("exp", expiryTime);
								break;
							}
						}
					} 
					if (_logger.isDebugEnabled()) {
						_logger.debug("Obtained a fresh user info json: \n%s", jsonObject ); //$NON-NLS-1$
					}
					return jsonObject;
					
				} else {
					Header[] headers = getUserInfoResponse.getHeaders("WWW-Authenticate");
					String errorCode = null; String errorDesc = null;
					// Error values are taken from the headers in order, and the scan stops after
					// the first header that contains a bearer element.
					for (Header header : headers) {
						boolean bearerMessage = false;
						for (HeaderElement headerElement : header.getElements()) {
							String elName = headerElement.getName().toLowerCase(Locale.ENGLISH);
							if (elName.startsWith("bearer")) {
								bearerMessage = true;
							} else if (elName.equals("error")) {
								errorCode = headerElement.getValue();
							} else if (elName.equals("error_description")) {
								errorDesc = headerElement.getValue();
							}							
						}
						if (bearerMessage) {
							break;
						}
					}
					if (errorCode != null) {
						if ( ! "invalid_token".equals(errorCode) && ! "invalid_request".equals(errorCode) && ! "insufficient_scope".equals(errorCode) ) {
							IMessage msg = _messages.message("SSOSDK.AuthorizationServerError"); //$NON-NLS-1$
							String devMessage = String.format("User info response returned status %s with error code \"%s\" and explanation \"%s\"", status, errorCode, errorDesc);
							throw new AuthenticatorException(msg, "unexpected_user_info_endpoint_response", HttpServletResponse.SC_BAD_GATEWAY, devMessage);	
						} 
					}
					return null;
				}
			}
			
		});
		
	}
	
	/**
	 * Utility method to test behavior without waiting for expiry or tampering with client code.
	 * Only to be used while in testMode.
	 * @return Whether the removal was successful 
	 */
	public boolean removeIdToken(String identityCookieValue) {
		// Like every test helper here, it works only when the com.ibm.team.integration.sdk.test
		// system property was true at class load, and otherwise throws a RuntimeException.
		if (testMode) {
			return removeJsaPrincipalForIdentityToken(identityCookieValue);
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}	
	
	/**
	 * Utility method to cause an access token to be removed.
	 * Used to test behavior without waiting for expiry or tampering with client code.
	 * @return Whether the removal was successful 
	 */
	public boolean removeAccessToken(String accessToken) {
		if (testMode) {
			IdentityCacheEntry entry = identityForAccessTokenCache.remove(accessToken);
			if (entry != null) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}

	/**
	 * The key is the encoded Basic credential string, as stored by checkImplicitAccess.
	 */
	public boolean removeBasicCredentials(String basicCreds) {
		if (testMode) {
			IdentityCacheEntry entry = identityForBasicCredsCache.remove(basicCreds);
			if (entry != null) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}

	/**
	 * The key is the LTPA "name=value" pair under which checkImplicitAccess cached the identity.
	 */
	public boolean removeTokenValue(String tokenValue) {
		if (testMode) {
			IdentityCacheEntry entry = identityForLtpaTokenCache.remove(tokenValue);
			if (entry != null) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}

	public boolean removeImpersonatedUserAccessToken(String userId) {
		if (testMode) {
			AccessTokenCacheEntry entry = impersonatedUserAccessTokenCache.remove(userId);
			if (entry != null) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");			
		}
	}	
	
	/**
	 * Utility method to cause an access token to expire.
	 * This is used to test behavior without waiting for expiry or tampering with client code.
	 * Only to be used while in testMode.
	 */
	public void expireAccessToken(AccessToken accessToken) {
		if (testMode) {
			accessToken.setExpiryTime(0l);
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}

	/**
	 * Utility method cause the functional access token effectively to expire.
	 * This is used to test behavior without waiting for expiry or tampering with client code.
	 * Only to be used while in testMode.
	 */
	public void expireFunctionalAccessToken() {
		if (testMode) {
			functionalUserAccessToken.setExpiryTime(0l);
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}		
	}
	
	/**
	 * Useful utility method for testing to remove the general scope from an access token.
	 * Only to be used while in testMode.
	 */
	public void removeGeneralFromAccessToken(final AccessToken accessToken) {
		if (testMode) {
			// The token's scope array is changed in place, so the general flag at index 1 is
			// cleared on the same array and then stored again.
			final boolean[] newScope = accessToken.getScope(); 
			newScope[1] = false;
			accessToken.setScope(newScope);
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}
	
	/**
	 * Completely cleans the state of the authenticator.
	 * Only to be used while in testMode.
	 */
	public void cleanState() {
		// Replaces all five caches with empty ones and resets the coverage and functional token
		// state; the session state provider must be a LocalSessionStateProvider, or the cast
		// throws, while authenticatorHelper is kept as it is.
		if (testMode) {
			identityForCookieCache = new IdentityForStringCache( );
			identityForAccessTokenCache = new IdentityForStringCache( );
			identityForBasicCredsCache = new IdentityForStringCache( );
			identityForLtpaTokenCache = new IdentityForStringCache( );
			impersonatedUserAccessTokenCache = new AccessTokenForStringCache( );
			((LocalSessionStateProvider) sessionStateProvider).clearCache();
			coverageExpiryTime = 0l;
			coverageMap = null;
			functionalUserAccessToken = null;
		}  else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}

	/**
	 * Handlers run inside execute before the response is closed, so they must read the entity
	 * there; an IOException they throw is turned into an AuthenticatorException by execute.
	 */
	public static interface IResponseHandler<T> {
		public T handle(HttpResponse response) throws AuthenticatorException, IOException;
	}
}
