package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.auth.sdk.internal.AuthorizingHttpClient;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.HttpClient;

/**
 * OAuth Http Client Factory. 
 */
public class AuthorizingHttpClientFactory {
	
	/**
	 * Every client built here receives this context; the factory holds no other state.
	 */
	private final ServletContext servletContext;

	/**
	 * The context is not checked for null; it is passed unchanged to each AuthorizingHttpClient.
	 */
	public AuthorizingHttpClientFactory(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Shared by all instances; only the setup-user rejection reads it.
	 */
	private static final MessageBundle _messages = Messages.bundle;

	/**
	 * Creates an OAuth http client for this JSA principal. If a LDAP service account is used 
	 * the specified JSA Principle must have an LDAP service accounts configuration, otherwise 
	 * an error is returned.
	 * 
	 * @param jsaPrincipal
	 *            The JSA principal to be used for the REST request.
	 * @param vanillaHttpClient
	 *            A 'vanilla' HTTP Client that will be wrapped with OAuth headers.
	 * @throws AuthenticatorException
	 * @return An AuthorizingHttpClient which will call to the wrapped
	 *         vanillaHttpClient and OAuth can be added to the headers.
	 */
	public HttpClient createAuthorizingHttpClient(
			IJsaPrincipal jsaPrincipal,
			HttpClient vanillaHttpClient
			) throws AuthenticatorException {
		// Delegates with a null fallback client, so no fallback is wrapped. The overload below
		// makes the setup-user check.
		return this.createAuthorizingHttpClient(jsaPrincipal, vanillaHttpClient, null);
	}

	/**
	 * Creates an OAuth http client for this JSA principal. If a LDAP service account is used
	 * the specified JSA Principle must have an LDAP service accounts configuration, otherwise
	 * an error is returned.
	 * 
	 * @param jsaPrincipal
	 *            The JSA principal to be used for the REST request.
	 * @param vanillaHttpClient
	 *            A 'vanilla' HTTP Client that will be wrapped with OAuth headers.
	 * @param fallBackHttpClient
	 *            A 'vanilla' HTTP fall back Client that will be wrapped with OAuth headers if the user
	 *            service account is not found in the jsaPrincipal
	 * @throws AuthenticatorException
	 * @return An AuthorizingHttpClient which will call to the wrapped
	 *         vanillaHttpClient and OAuth can be added to the headers.
	 */
	public HttpClient createAuthorizingHttpClient(
			IJsaPrincipal jsaPrincipal,
			HttpClient vanillaHttpClient,
			HttpClient fallBackHttpClient
			) throws AuthenticatorException {
		// The principal must not be null, since isSetupUser is called on it first. Setup users
		// never get an outbound client, and the check runs before the wrapper is built.
		if (jsaPrincipal.isSetupUser()) {
			IMessage msg = _messages.message("SSOSDK.ApplicationError");
			String devMessage = String.format("A setup user is attempting to make an outbound call");
			// Reported as HTTP 500 under the error code
			// "setup_user_cannot_create_outbound_http_client", the same code the closeable factory
			// and the bearer token factory use.
			throw new AuthenticatorException(msg, "setup_user_cannot_create_outbound_http_client",
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage);
		}
		// User id and scopes are null because the principal alone fixes the identity. The last
		// constructor argument is null in every method of this factory. Unlike the closeable
		// factory, the result is a plain HttpClient with no close contract.
		return new AuthorizingHttpClient(servletContext, jsaPrincipal, null, null, vanillaHttpClient, fallBackHttpClient, null);

	}

	/**
	 * Creates an OAuth http client for the currently authenticated user. Only
	 * locally authenticated users can use this method as it is only logged
	 * users have a Jazz Self Authenticating principal. @see
	 * #createAuthorizingHttpClient(String, HttpClient) to create a client for
	 * any Jazz user even if they are non-local. The caller must be in an HTTP
	 * Request and the code is on the request thread.
	 * 
	 * @param vanillaHttpClient
	 *            The HttpClient that will be wrapped with OAuth headers.
	 * @throws AuthenticatorException
	 * @return An AuthorizingHttpClient which will call to the wrapped
	 *         vanillaHttpClient and OAuth can be added to the headers.
	 */
	public HttpClient createAuthorizingHttpClient(
			HttpClient vanillaHttpClient
			) throws AuthenticatorException {
		// With a HttpClient first argument, the literal null binds to the (HttpClient, HttpClient)
		// overload. Changing parameter types could make this call ambiguous.
		return this.createAuthorizingHttpClient(vanillaHttpClient, null);
	}

	/**
	 * Creates an OAuth http client for the currently authenticated user. Only
	 * locally authenticated users can use this method as it is only logged
	 * users have a Jazz Self Authenticating principal. @see
	 * #createAuthorizingHttpClient(String, HttpClient) to create a client for
	 * any Jazz user even if they are non-local. The caller must be in an HTTP
	 * Request and the code is on the request thread.
	 * 
	 * @param vanillaHttpClient
	 *            The HttpClient that will be wrapped with OAuth headers.
	 * @param fallBackHttpClient
	 *            A 'vanilla' HTTP fall back Client that will be wrapped with OAuth headers if the user
	 *            service account is not found in the jsaPrincipal
	 * @throws AuthenticatorException
	 * @return An AuthorizingHttpClient which will call to the wrapped
	 *         vanillaHttpClient and OAuth can be added to the headers.
	 */
	public HttpClient createAuthorizingHttpClient(
			HttpClient vanillaHttpClient,
			HttpClient fallBackHttpClient
			) throws AuthenticatorException {
		// Principal, user id and scopes are all null, so no identity is fixed here. Per the method
		// contract the caller must be on the request thread of an authenticated user. This path
		// makes no setup-user check.
		return new AuthorizingHttpClient(servletContext, 
				/*jsaPrincipal*/null, 
				/*userId*/null, 
				/*accessTokenScopes*/null, 
				vanillaHttpClient, 
				fallBackHttpClient,
				null);
	}

	/**
	 * Creates an OAuth http client for the specified Jazz user. The specified
	 * Jazz user is mapped from the federated identity and finds login tokens
	 * for that user. A token provider is used to retrieve BlueMix access tokens
	 * or if an error BlueMix access tokens or LDAP service accounts will be 
	 * added to the outbound request. The requirements are no login tokens 
	 * found for the user, the user is federated and BlueMix is not configured 
	 * or no LDAP service accounts configured.
	 * 
	 * This is similar to the impersonation behavior of Jazz CAS when 
	 * internally acting as the service principle.
	 * @param userId
	 *            The userId to create the client as. This can be the name
	 *            or ID (to see how see
	 *            IJsaUserService.getUserIdentifier()).
	 * @param vanillaHttpClient
	 *            The HttpClient that will be wrapped with OAuth headers.
	 * @throws AuthenticatorException
	 * @return An AuthorizingHttpClient which will call to the wrapped
	 *         vanillaHttpClient and OAuth can be added to the headers.
	 */
	public HttpClient createAuthorizingHttpClient(
			String userId,
			HttpClient vanillaHttpClient
			) throws AuthenticatorException {
		// Delegates with a null fallback. Because userId is a String, the three-argument userId
		// overload is chosen.
		return this.createAuthorizingHttpClient(userId, vanillaHttpClient, null);
	}

	/**
	 * Creates an OAuth http client for the specified Jazz user. The specified
	 * Jazz user is mapped from the federated identity and finds login tokens
	 * for that user. A token provider is used to retrieve BlueMix access tokens
	 * or if an error BlueMix access tokens or LDAP service accounts will be
	 * added to the outbound request. The requirements are no login tokens
	 * found for the user, the user is federated and BlueMix is not configured
	 * or no LDAP service accounts configured.
	 *
	 * This is similar to the impersonation behavior of Jazz CAS when
	 * internally acting as the service principle.
	 * @param userId
	 *            The userId to create the client as. This can be the name
	 *            or ID (to see how see
	 *            IJsaUserService.getUserIdentifier()).
	 * @param vanillaHttpClient
	 *            The HttpClient that will be wrapped with OAuth headers.
	 * @param fallBackHttpClient
	 *            A 'vanilla' HTTP fall back Client that will be wrapped with OAuth headers if the user
	 *            service account is not found in the jsaPrincipal
	 * @throws AuthenticatorException
	 * @return An AuthorizingHttpClient which will call to the wrapped
	 *         vanillaHttpClient and OAuth can be added to the headers.
	 */
	public HttpClient createAuthorizingHttpClient(String userId, HttpClient vanillaHttpClient, HttpClient fallBackHttpClient)
			throws AuthenticatorException {
		// Only the user id is set, and no setup-user check is made. A null userId yields exactly
		// the arguments of the no-identity overload.
		return new AuthorizingHttpClient(servletContext,
				/*jsaPrincipal*/null,
				/*userId*/userId,
				/*accessTokenScopes*/null,
				vanillaHttpClient,
				fallBackHttpClient,
				null);
	}

	/**
	 * Creates an OAuth http client for the specified Jazz user. The specified
	 * Jazz user is mapped from the federated identity and finds login tokens
	 * for that user. A token provider is used to retrieve BlueMix access tokens
	 * or if an error BlueMix access tokens or LDAP service accounts will be
	 * added to the outbound request. The requirements are no login tokens
	 * found for the user, the user is federated and BlueMix is not configured
	 * or no LDAP service accounts configured.
	 *
	 * This is similar to the impersonation behavior of Jazz CAS when
	 * internally acting as the service principle.
	 * @param userId
	 *            The userId to create the client as. This can be the name
	 *            or ID (to see how see
	 *            IJsaUserService.getUserIdentifier()).
	 * @param scope
	 * 			  The scope of the access token to be renewed
	 * @param vanillaHttpClient
	 *            The HttpClient that will be wrapped with OAuth headers.
	 * @param fallBackHttpClient
	 *            A 'vanilla' HTTP fall back Client that will be wrapped with OAuth headers if the user
	 *            service account is not found in the jsaPrincipal
	 * @throws AuthenticatorException
	 * @return An AuthorizingHttpClient which will call to the wrapped
	 *         vanillaHttpClient and OAuth can be added to the headers.
	 */
	public HttpClient createAuthorizingHttpClient(String userId, String[] scope, HttpClient vanillaHttpClient, HttpClient fallBackHttpClient)
			throws AuthenticatorException {
		// Same as the overload above, but scope becomes the access token scopes. A null scope
		// gives exactly the arguments of the three-argument userId overload.
		return new AuthorizingHttpClient(servletContext,
				/*jsaPrincipal*/null,
				/*userId*/userId,
				/*accessTokenScopes*/scope,
				vanillaHttpClient,
				fallBackHttpClient,
				null);
	}
}
