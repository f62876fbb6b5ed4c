package com.ibm.team.integration.auth.sdk;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the response for an AuthenticatorException instead of AuthenticatorException.serializeResponse.
 * Implementations named by the SSOFilter parameter error_handler need a public constructor without parameters.
 */
public interface IAuthenticatorExceptionHandler {

	void handleAuthenticatorException(AuthenticatorException exception, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
}
