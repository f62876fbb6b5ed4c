package com.ibm.team.integration.auth.sdk;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates the requests of an application against the authorization server.
 */
public interface IAuthenticator {

	/**
	 * @return The request wrapped with the authenticated user, or null once a challenge or an error has been written to the response.
	 */
	HttpServletRequest authenticate(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration authConfig) throws AuthenticatorException;

	/**
	 * Redirects the user-agent to the authorization server to check, without prompting, that the user is still signed in.
	 */
	void requestAuthenticationCheck(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration authConfig) throws AuthenticatorException;

	/**
	 * @return The uris of the applications in the authorization server's single sign-on group.
	 */
	List<String> getCoverageMap(boolean force) throws AuthenticatorException;

	/**
	 * How an application is protected; built by AuthenticatorFactory.AuthenticatorConfigurationBuilder.
	 */
	public interface IAuthenticationConfiguration {
		boolean protectWeb();
		boolean protectBearer();
		boolean protectBasic();
		/** The lower-cased LTPA token cookie names, or null when LTPA tokens are not accepted. */
		Set<String> protectLtpa();
		String jsaServiceName();
		String setupUserId();
		String[] setupUserRoles();
		String[] getScopes();
		boolean permitImpersonation();
		boolean produceResponseOnAuthorizationChallenge();
	}
}
