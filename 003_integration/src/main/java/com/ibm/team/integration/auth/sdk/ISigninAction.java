package com.ibm.team.integration.auth.sdk;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Responds to a successful sign-in; the default redirects the user-agent to the page that asked for it.
 */
public interface ISigninAction {

	void signInSuccessful(HttpServletRequest request, HttpServletResponse response, String redirectLocation);
}
