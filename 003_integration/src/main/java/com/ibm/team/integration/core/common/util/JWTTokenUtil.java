package com.ibm.team.integration.core.common.util;

import java.text.ParseException;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;

/**
 * Parses JSON web tokens with nimbus-jose-jwt.
 */
public final class JWTTokenUtil {

	private JWTTokenUtil() {
	}

	/**
	 * Parses a JWT and, when a verifier is given, checks its signature.
	 * @param jwt the serialized token
	 * @param verifier the signature verifier, or null to read the claims without a signature check
	 *            (for a token received directly from the token endpoint)
	 * @return the token's claims, which always hold a subject
	 * @throws ParseException when the token is missing, malformed or has no subject
	 * @throws JOSEException when the token is not signed or its signature does not verify
	 */
	public static JsaClaims parseAndVerifyJWTToken(String jwt, JWSVerifier verifier) throws ParseException, JOSEException {
		if (jwt == null) {
			throw new ParseException("No JWT was given", 0);
		}
		JWT token = JWTParser.parse(jwt);
		if (verifier != null) {
			if (!(token instanceof SignedJWT)) {
				throw new JOSEException("The JWT is not signed");
			}
			if (!((SignedJWT) token).verify(verifier)) {
				throw new JOSEException("The JWT signature is not valid");
			}
		}
		JWTClaimsSet claims = token.getJWTClaimsSet();
		if (claims.getSubject() == null) {
			throw new ParseException("The JWT has no subject (sub) claim", 0);
		}
		return new JsaClaims(claims);
	}
}
