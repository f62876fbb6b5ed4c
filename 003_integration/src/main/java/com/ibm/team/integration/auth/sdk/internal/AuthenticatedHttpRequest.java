/*
 * Wraps a servlet request so that the container's user queries answer with the SDK's authenticated
 * principal, while every other call goes to the wrapped request.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request that answers with the authenticated user.
 */
public final class AuthenticatedHttpRequest extends HttpServletRequestWrapper {

	private final IJsaPrincipal principal;

	public AuthenticatedHttpRequest(HttpServletRequest request, IJsaPrincipal principal) {
		super(request);
		this.principal = principal;
	}

	@Override
	public Principal getUserPrincipal() {
		return principal;
	}

	@Override
	public String getRemoteUser() {
		return principal.getUserId();
	}

	@Override
	public boolean isUserInRole(String role) {
		// Roles are known only for a JsaPrincipal; any other IJsaPrincipal is in no role.
		return principal instanceof JsaPrincipal && ((JsaPrincipal) principal).isUserInRole(role);
	}
}
