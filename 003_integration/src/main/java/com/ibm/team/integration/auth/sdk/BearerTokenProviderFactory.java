package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.auth.sdk.internal.BearerTokenProvider;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

/**
 * Bearer Token Provider Factory.
 *
 * Example use getting the current authenticated user:
 * <code>
 * 	BearerTokenProviderFactory bearerTokenProviderFactory = new BearerTokenProviderFactory(servletContext);
 *	IBearerTokenProvider bearerTokenProvider = bearerTokenProviderFactory.createBearerTokenProvider();
 *  String bearerToken = bearerTokenProvider.getBearerToken();
 * </code>
 *
 * Example use getting a specific user:
 * <code>
 * 	BearerTokenProviderFactory bearerTokenProviderFactory = new BearerTokenProviderFactory(servletContext);
 *	IBearerTokenProvider bearerTokenProvider = bearerTokenProviderFactory.createBearerTokenProvider(userId);
 *  String bearerToken = bearerTokenProvider.getBearerToken();
 * </code>
 */
public class BearerTokenProviderFactory {
	/**
	 * Protected so subclasses can build providers with the same context. It is not checked for
	 * null.
	 */
	protected final ServletContext servletContext;

	public BearerTokenProviderFactory(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Shared by all instances and visible to subclasses; here only the setup-user rejection reads
	 * it.
	 */
	protected static final MessageBundle _messages = Messages.bundle;

	/**
	 * Creates a Bearer token provider for this SDK Jazz Self Authenticating
	 * (JSA) principal.
	 * 
	 * @param jsaPrincipal
	 *            The JSA principal to get an access (bearer) token for.
	 * @return A Bearer Token Provider that will get a bearer token for the JSA
	 *         Principal using Jazz CAS.
	 * @throws AuthenticatorException
	 */
	public IBearerTokenProvider createBearerTokenProvider(IJsaPrincipal jsaPrincipal) throws AuthenticatorException {
		// The principal must not be null, since isSetupUser is called on it first. Setup users are
		// refused a provider with HTTP 500 and the same error code the client factories use, even
		// though no HTTP client is involved here.
		if (jsaPrincipal.isSetupUser()) {
			IMessage msg = _messages.message("SSOSDK.ApplicationError");
			String devMessage = String.format("A setup user is attempting to make an outbound call");
			throw new AuthenticatorException(msg, "setup_user_cannot_create_outbound_http_client",
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage);
		}
		// User id and scope are null because the principal alone fixes the identity.
		return new BearerTokenProvider(servletContext, jsaPrincipal, null, null);
	}

	/**
	 * Creates a Bearer token provider for the SDK Jazz Self Authenticating (JSA)
	 * principal for the currently authenticated user. Only locally authenticated
	 * users can use this method as it is only logged users have a Jazz Self
	 * Authenticating principal. @see {@link #createBearerTokenProvider(String)}
	 * to create a bearer token provider for any Jazz user even if they are non-local.
	 * The caller must be in an HTTP Request and the code is on the request thread.
	 * 
	 * @throws AuthenticatorException
	 * @return A Bearer Token Provider that will get a bearer token for the JSA
	 *         Principal using Jazz CAS.
	 */
	public IBearerTokenProvider createBearerTokenProvider() throws AuthenticatorException {
		// All identity arguments are null, so the identity is not fixed here. Per the method
		// contract the caller must be on the request thread of an authenticated user. No
		// setup-user check is made.
		return new BearerTokenProvider(servletContext, null, null, null);
	}

	/**
	 * Creates a Bearer Token Provider for the specified Jazz user.
	 * The specified Jazz user is mapped from the federated identity and
	 * finds login tokens for that user. A token provider is used to retrieve
	 * BlueMix access tokens. The requirements are no login tokens
	 * found for the user, the user is federated and BlueMix is not configured
	 * or no LDAP service accounts configured.
	 * 
	 * This is similar to the impersonation behavior of Jazz CAS when 
	 * internally acting as the service principle.
	 * @param userId
	 *            The userId to create the client as. This can be the name
	 *            or ID (to see how see
	 *            IJsaUserService.getUserIdentifier()).
	 * @throws AuthenticatorException
	 * @return A Bearer Token Provider that will get a bearer token for the 
	 * 		   Principal using Jazz CAS.
	 */
	public IBearerTokenProvider createBearerTokenProvider(
			String userId
			) throws AuthenticatorException {
		// Only the user id is set, and no setup-user check is made. A null userId gives the same
		// arguments as the no-argument method.
		return new BearerTokenProvider(servletContext, null, userId, null);
	}

	/**
	 * Creates a Bearer Token Provider for the specified Jazz user.
	 * The specified Jazz user is mapped from the federated identity and
	 * finds login tokens for that user. A token provider is used to retrieve
	 * BlueMix access tokens. The requirements are no login tokens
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
	 * 			  The scope of the access token to be retrieved
	 * @throws AuthenticatorException
	 * @return A Bearer Token Provider that will get a bearer token for the
	 * 		   Principal using Jazz CAS.
	 */
	public IBearerTokenProvider createBearerTokenProvider(
			String userId,
			String[] scope
	) throws AuthenticatorException {
		// A null scope gives exactly the arguments of the single-argument userId method.
		return new BearerTokenProvider(servletContext, null, userId, scope);
	}
}
