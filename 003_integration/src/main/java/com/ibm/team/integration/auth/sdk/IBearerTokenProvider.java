package com.ibm.team.integration.auth.sdk;

/**
 * Gives access (bearer) tokens for outbound calls; see BearerTokenProviderFactory.
 */
public interface IBearerTokenProvider {

	String getBearerToken() throws AuthenticatorException;
}
