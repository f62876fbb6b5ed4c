package com.ibm.team.integration.core.common.util;

import com.nimbusds.jwt.JWTClaimsSet;

/**
 * The claims of a JSON web token issued by the authorization server.
 */
public class JsaClaims {

	private final JWTClaimsSet claims;

	public JsaClaims(JWTClaimsSet claims) {
		this.claims = claims;
	}

	/**
	 * @return the "sub" claim: the user id
	 */
	public String getSubject() {
		return claims.getSubject();
	}
}
