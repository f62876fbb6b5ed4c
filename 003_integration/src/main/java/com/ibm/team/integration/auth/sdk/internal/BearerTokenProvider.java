package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorFactory;
import com.ibm.team.integration.auth.sdk.IBearerTokenProvider;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.auth.sdk.nls.Messages;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

/**
 * Gives the access token of a principal (renewed with its refresh token when it has expired), or a token for a
 * user id obtained by impersonation (the jwt-bearer grant). Given neither, the principal is the current one of the
 * thread: the user of the request that SSOFilter is passing down the chain.
 */
public final class BearerTokenProvider implements IBearerTokenProvider {

	/** The principal of the request that SSOFilter is passing down the chain on this thread, if any. */
	public static final ThreadLocal<IJsaPrincipal> CURRENT_PRINCIPAL = new ThreadLocal<IJsaPrincipal>();

	private final ServletContext servletContext;
	private final IJsaPrincipal principal;
	private final String userId;
	private final String[] scope;

	/**
	 * @param principal The user whose token is given, or null (with a null userId: the current principal of the thread).
	 * @param userId The user to impersonate when principal is null, or null.
	 * @param scope The scopes of an impersonation token, or null for all.
	 */
	public BearerTokenProvider(ServletContext servletContext, IJsaPrincipal principal, String userId, String[] scope) {
		this.servletContext = servletContext;
		this.principal = principal;
		this.userId = userId;
		this.scope = scope;
	}

	@Override
	public String getBearerToken() throws AuthenticatorException {
		IJsaPrincipal principal = this.principal == null && userId == null ? CURRENT_PRINCIPAL.get() : this.principal;
		if (principal instanceof JsaPrincipal && ((JsaPrincipal) principal).getAccessToken() != null) {
			return ((JsaPrincipal) principal).getCurrentAccessToken();
		}
		if (principal == null && userId != null) {
			Authenticator authenticator = (Authenticator) AuthenticatorFactory.getAuthenticator(servletContext);
			String[] clientParameters = authenticator.initializeParameters(false);
			return authenticator.accessTokenAsUser(clientParameters[0], clientParameters[1], userId, scope).getAccessToken();
		}
		String devMessage = "A bearer token needs an authenticated principal with an access token, or a user id";
		throw new AuthenticatorException(Messages.bundle.message("SSOSDK.ApplicationError"), "no_user_for_bearer_token", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage);
	}
}
