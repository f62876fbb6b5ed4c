package com.ibm.team.integration.auth.sdk;

import java.security.Principal;

/**
 * The user an application request is authenticated as.
 */
public interface IJsaPrincipal extends Principal {

	/** How the user was authenticated. */
	enum AuthenticationType { AUTH_CODE, BASIC, LTPA, BEARER, SETUP }

	String getUserId();

	/** True for the user that requests run as while the application has no client parameters. */
	boolean isSetupUser();

	AuthenticationType getUserAuthenticationType();
}
