package com.ibm.team.integration.auth.sdk;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs when a user's session ends: on sign-out, when the session expires or the user is no longer signed in,
 * or when another user signs in with the same user-agent.
 */
public interface ISignoutAction {

	/** @param request The sign-out request, or null when the session ends without one. */
	void signoutAction(IJsaPrincipal principal, HttpServletRequest request);
}
