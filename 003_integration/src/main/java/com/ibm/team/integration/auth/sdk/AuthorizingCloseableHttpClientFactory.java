package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.auth.sdk.internal.CloseableAuthorizingHttpClient;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * OAuth Http Client Factory. 
 */
public final class AuthorizingCloseableHttpClientFactory {
	
	/**
	 * Every client built here receives this context; the factory holds no other state.
	 */
	private final ServletContext servletContext;

	/**
	 * The context is not checked for null; it is passed unchanged to each
	 * CloseableAuthorizingHttpClient.
	 */
	public AuthorizingCloseableHttpClientFactory(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Shared by all instances; only the setup-user rejection reads it.
	 */
	private static final MessageBundle _messages = Messages.bundle;

	/**
	 * Creates an OAuth http client for this JSA principal. If a LDAP service account is used 
	 * the specified JSA Principle must have an LDAP service accounts configuration, otherwise 
	 * an error is returned. The return CloseableHttpClient must be closed after it's used.
	 * 
	 * @param jsaPrincipal
	 *            The JSA principal to be used for the REST request.
	 * @param vanillaHttpClient
	 *            A 'vanilla' HTTP Client that will be wrapped with OAuth headers.
	 * @throws AuthenticatorException
	 * @return An AuthorizingHttpClient which will call to the wrapped
	 *         vanillaHttpClient and OAuth can be added to the headers.
	 */
	public CloseableHttpClient createAuthorizingHttpClient(
			IJsaPrincipal jsaPrincipal,
			CloseableHttpClient vanillaHttpClient
			) throws AuthenticatorException {
		// Delegates with a null fallback client, so no fallback is wrapped. The overload below
		// makes the setup-user check.
		return this.createAuthorizingHttpClient(jsaPrincipal, vanillaHttpClient, null);
	}

	/**
	 * Creates an OAuth http client for this JSA principal. If a LDAP service account is used
	 * the specified JSA Principle must have an LDAP service accounts configuration, otherwise
	 * an error is returned. The return CloseableHttpClient must be closed after it's used.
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
	public CloseableHttpClient createAuthorizingHttpClient(
			IJsaPrincipal jsaPrincipal,
			CloseableHttpClient vanillaHttpClient,
			CloseableHttpClient fallBackHttpClient
			) throws AuthenticatorException {
		// The principal must not be null, since isSetupUser is called on it first. Setup users
		// never get an outbound client, and the check runs before anything is built, so a refusal
		// leaves nothing to close.
		if (jsaPrincipal.isSetupUser()) {
			IMessage msg = _messages.message("SSOSDK.ApplicationError");
			String devMessage = String.format("A setup user is attempting to make an outbound call");
			// Reported as HTTP 500 under the error code
			// "setup_user_cannot_create_outbound_http_client"; the localized message and
			// devMessage both travel with the exception.
			throw new AuthenticatorException(msg, "setup_user_cannot_create_outbound_http_client",
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage);
		}
		// User id and scopes are null because the principal alone fixes the identity. The fallback
		// is typed CloseableHttpClient here but HttpClient in the other overloads. The last
		// constructor argument is null in every method of this factory. The caller owns the result
		// and must close it.
		return new CloseableAuthorizingHttpClient(servletContext, jsaPrincipal, null, null, vanillaHttpClient, fallBackHttpClient, null);

	}

	/**
	 * Creates an OAuth http client for the currently authenticated user. Only
	 * locally authenticated users can use this method as it is only logged
	 * users have a Jazz Self Authenticating principal. The return
	 * CloseableHttpClient must be closed after it's used. 
	 * @see #createAuthorizingHttpClient(String, CloseableHttpClient) to create a client
	 * for any Jazz user even if they are non-local. The caller must be in an
	 * HTTP Request and the code is on the request thread.
	 * 
	 * @param vanillaHttpClient
	 *            The HttpClient that will be wrapped with OAuth headers.
	 * @throws AuthenticatorException
	 * @return An AuthorizingHttpClient which will call to the wrapped
	 *         vanillaHttpClient and OAuth can be added to the headers.
	 */
	public CloseableHttpClient createAuthorizingHttpClient(
			CloseableHttpClient vanillaHttpClient
			) throws AuthenticatorException {
		// The literal null binds to the (CloseableHttpClient, HttpClient) overload because the
		// first argument is a CloseableHttpClient. Changing parameter types could make this call
		// ambiguous.
		return this.createAuthorizingHttpClient(vanillaHttpClient, null);
	}

	/**
	 * Creates an OAuth http client for the currently authenticated user. Only
	 * locally authenticated users can use this method as it is only logged
	 * users have a Jazz Self Authenticating principal. The return
	 * CloseableHttpClient must be closed after it's used.
	 * @see #createAuthorizingHttpClient(String, CloseableHttpClient) to create a client
	 * for any Jazz user even if they are non-local. The caller must be in an
	 * HTTP Request and the code is on the request thread.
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
	public CloseableHttpClient createAuthorizingHttpClient(
			CloseableHttpClient vanillaHttpClient,
			HttpClient fallBackHttpClient
			) throws AuthenticatorException {
		// Principal, user id and scopes are all null, so no identity is fixed here. Per the method
		// contract the caller must be on the request thread of an authenticated user. This path
		// makes no setup-user check.
		return new CloseableAuthorizingHttpClient(servletContext, 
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
	 * The return CloseableHttpClient must be closed after it's used.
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
	public CloseableHttpClient createAuthorizingHttpClient(
			String userId,
			CloseableHttpClient vanillaHttpClient
			) throws AuthenticatorException {
		// Delegates with a null fallback. Because userId is a String, null binds to the overload
		// whose fallback is an HttpClient.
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
	 * The return CloseableHttpClient must be closed after it's used.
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
	public CloseableHttpClient createAuthorizingHttpClient(String userId, CloseableHttpClient vanillaHttpClient, HttpClient fallBackHttpClient) 
			throws AuthenticatorException {
		// Only the user id is set. Unlike the principal overloads, this path makes no setup-user
		// check. A null userId yields exactly the arguments of the no-identity overload.
		return new CloseableAuthorizingHttpClient(servletContext, 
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
	 * The return CloseableHttpClient must be closed after it's used.
	 *
	 * This is similar to the impersonation behavior of Jazz CAS when
	 * internally acting as the service principle.
	 * @param userId
	 *            The userId to create the client as. This can be the name
	 *            or ID (to see how see
	 *            IJsaUserService.getUserIdentifier()).
	 * @param scope
	 * 			  The scope of access token to be renewed
	 * @param vanillaHttpClient
	 *            The HttpClient that will be wrapped with OAuth headers.
	 * @param fallBackHttpClient
	 *            A 'vanilla' HTTP fall back Client that will be wrapped with OAuth headers if the user
	 *            service account is not found in the jsaPrincipal
	 * @throws AuthenticatorException
	 * @return An AuthorizingHttpClient which will call to the wrapped
	 *         vanillaHttpClient and OAuth can be added to the headers.
	 */
	public CloseableHttpClient createAuthorizingHttpClient(String userId, String[] scope, CloseableHttpClient vanillaHttpClient, HttpClient fallBackHttpClient)
			throws AuthenticatorException {
		// Same as the overload above, but scope becomes the access token scopes. A null scope
		// gives exactly the arguments of the three-argument userId overload.
		return new CloseableAuthorizingHttpClient(servletContext,
				/*jsaPrincipal*/null,
				/*userId*/userId,
				/*accessTokenScopes*/scope,
				vanillaHttpClient,
				fallBackHttpClient,
				null);
	}
}
