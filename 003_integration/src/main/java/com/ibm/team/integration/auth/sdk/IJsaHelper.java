package com.ibm.team.integration.auth.sdk;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The JSA service of an application: the servlet mapped to the SSOFilter's jsa_service calls {@link #service}.
 * Built by {@link JsaHelperBuilder}.
 */
public interface IJsaHelper {

	/**
	 * Answers a request to the JSA service: the crypto_js scripts of the challenge page, the authorization server's
	 * sign-in callback (the code is exchanged, the session started and the sign-in action run) and the callback of a
	 * re-authentication (confirm=true), which returns the user-agent with a "confirmation_state" parameter.
	 */
	void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

	/**
	 * Asks the authenticated user of the request to confirm their identity: redirects the user-agent to the authorization
	 * server to sign in again, whose callback to the JSA service returns the user-agent with a "confirmation_state"
	 * parameter for {@link #confirmIdentity}.
	 * @param authConfig The application's protection, as SSOFilter has it (the JSA service name and the scopes).
	 * @param returnUri Where the user-agent comes back to.
	 */
	void requestIdentityConfirmation(HttpServletRequest request, HttpServletResponse response, IAuthenticator.IAuthenticationConfiguration authConfig,
			String returnUri) throws IOException, ServletException;

	/**
	 * @return Whether the "confirmation_state" parameter of the request shows that the authenticated user signed in again.
	 */
	boolean confirmIdentity(HttpServletRequest request) throws AuthenticatorException;

	/**
	 * Ends the user's session in the application and redirects the user-agent to the authorization server to sign out there.
	 * @param postLogoutUri Where the authorization server sends the user-agent afterwards (registered), or null.
	 */
	void signout(HttpServletRequest request, HttpServletResponse response, String postLogoutUri) throws IOException, ServletException;
}
