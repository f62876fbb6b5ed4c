/*
 * Builds a user record from one of four sources: token introspection, an id_token parsed as a JWT,
 * stored JSON session state, or a fixed setup identity. Every public constructor except the setup
 * one ends in the eight-argument private constructor, which resolves roles from group ids. All
 * fields are final. The AccessToken object is passed to refreshAccessToken by
 * getCurrentAccessToken under the token's own lock, and the renewed value is read from that
 * object. toJson writes every key the JSON constructor reads back, and that constructor takes the
 * client secret as an argument.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.core.common.json.JSONArray;
import com.ibm.team.integration.core.common.json.JSONObject;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * The authenticated user: the id comes from the id_token or from the token introspection, the roles from the
 * groups mapped by the servlet context attribute "group_roles_mapping" (group DN to roles).
 */
public final class JsaPrincipal implements IJsaPrincipal {

	private final String userId;
	private final AuthenticationType authenticationType;
	private final AccessToken accessToken;
	private final String idToken;
	private final String nonce;
	private final JSONArray groupIds;
	private final Set<String> roles;
	private final Authenticator authenticator;

	/** A user authenticated with a bearer token, from the token introspection. */
	public JsaPrincipal(String accessToken, long expiryTime, String subject, JSONArray groupIds, Authenticator authenticator, String clientId, String clientSecret,
			boolean permitImpersonation, boolean[] scope, Map<String, String[]> groupRolesMap, String authorizingClientId, boolean functionalUser) {
		// Bearer principals carry no id_token or nonce; the introspected subject becomes the user
		// id, and the authorizing client id is kept apart from the client id.
		this(subject, AuthenticationType.BEARER, new AccessToken(accessToken, expiryTime, clientId, clientSecret, permitImpersonation, scope, authorizingClientId),
				null, null, groupIds, groupRolesMap, authenticator);
	}

	/** A user authenticated with Basic credentials or an LTPA token through the implicit flow. */
	public JsaPrincipal(String idToken, String accessToken, long expiryTime, String sessionState, Authenticator authenticator, String clientId, String clientSecret,
			boolean permitImpersonation, boolean[] scope, boolean basic, Map<String, String[]> groupRolesMap) throws AuthenticatorException {
		// claims(idToken) runs before any field is set, so a malformed id_token fails
		// construction. Here the client id also serves as the authorizing client id.
		this(idToken, claims(idToken), basic ? AuthenticationType.BASIC : AuthenticationType.LTPA,
				new AccessToken(accessToken, expiryTime, clientId, clientSecret, permitImpersonation, scope, clientId), groupRolesMap, authenticator);
	}

	/** A user signed in through the authorization code flow. */
	public JsaPrincipal(String idToken, String refreshToken, boolean impersonationPermitted, String accessToken, long expiryTime, String sessionState,
			Authenticator authenticator, String clientId, String clientSecret, boolean[] scope, Map<String, String[]> groupRolesMap) throws AuthenticatorException {
		this(idToken, claims(idToken), AuthenticationType.AUTH_CODE,
				new AccessToken(accessToken, expiryTime, clientId, clientSecret, impersonationPermitted, scope, clientId), groupRolesMap, authenticator);
		// Set after the delegated constructor because only this flow receives a refresh token;
		// getCurrentAccessToken renews a token only when one is present.
		this.accessToken.setRefreshToken(refreshToken);
	}

	/** The user of a shared session state, as written by {@link #toJson()}. */
	public JsaPrincipal(JSONObject json, Authenticator authenticator, String clientSecret, Map<String, String[]> groupRolesMap) {
		// auth_type must name an AuthenticationType constant, or valueOf throws
		// IllegalArgumentException. No nonce is restored, because toJson does not write one.
		this((String) json.get("user_id"), AuthenticationType.valueOf((String) json.get("auth_type")),
				new AccessToken((String) json.get("access_token"), (Long) json.get("expiry_time"), (String) json.get("client_id"), clientSecret,
						(Boolean) json.get("impersonation"), AuthenticatorHelper.parseScopes((String) json.get("scope")), (String) json.get("authorizing_client_id")),
				(String) json.get("id_token"), null, (JSONArray) json.get("group_ids"), groupRolesMap, authenticator);
		this.accessToken.setRefreshToken((String) json.get("refresh_token"));
	}

	/** The setup user, which requests run as while the application has no client parameters. */
	public JsaPrincipal(String userId, String[] roles) {
		this.userId = userId;
		this.authenticationType = AuthenticationType.SETUP;
		// Roles are given directly rather than mapped from groups, and duplicates collapse in the
		// set.
		this.roles = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(roles)));
		this.accessToken = null;
		this.idToken = this.nonce = null;
		this.groupIds = new JSONArray();
		this.authenticator = null;
	}

	private JsaPrincipal(String idToken, JWTClaimsSet claims, AuthenticationType type, AccessToken accessToken,
			Map<String, String[]> groupRolesMap, Authenticator authenticator) throws AuthenticatorException {
		this(claims.getSubject(), type, accessToken, idToken, nonce(claims), groupIds(claims), groupRolesMap, authenticator);
	}

	private JsaPrincipal(String userId, AuthenticationType type, AccessToken accessToken, String idToken, String nonce,
			JSONArray groupIds, Map<String, String[]> groupRolesMap, Authenticator authenticator) {
		this.userId = userId;
		this.authenticationType = type;
		this.accessToken = accessToken;
		this.idToken = idToken;
		this.nonce = nonce;
		// A null group list becomes empty, so the role loop and toJson need no null checks.
		this.groupIds = groupIds == null ? new JSONArray() : groupIds;
		this.authenticator = authenticator;
		// Roles are the union of the mapped roles of every group; groups missing from the map add
		// none. For example, groups [g1, g2] with g1→[reader] and g2→[reader, writer] give
		// {reader, writer}. A null map gives no roles.
		Set<String> _roles = new HashSet<String>();
		if (groupRolesMap != null) {
			for (Object groupId : this.groupIds) {
				String[] groupRoles = groupRolesMap.get(groupId);
				if (groupRoles != null) {
					_roles.addAll(Arrays.asList(groupRoles));
				}
			}
		}
		this.roles = Collections.unmodifiableSet(_roles);
	}

	private static JWTClaimsSet claims(String idToken) throws AuthenticatorException {
		try {
			JWTClaimsSet claims = JWTParser.parse(idToken).getJWTClaimsSet();
			// A JWT without a subject is turned into a ParseException, so that both failures
			// produce the same 502 error below.
			if (claims.getSubject() == null) {
				throw new ParseException("The id_token has no subject", 0);
			}
			return claims;
		} catch (ParseException e) {
			String devMessage = "The authorization server returned an id_token that is not a JWT with a subject";
			throw new AuthenticatorException(Messages.bundle.message("SSOSDK.AuthorizationServerError"), "unexpected_id_token", HttpServletResponse.SC_BAD_GATEWAY, e, devMessage);
		}
	}

	private static String nonce(JWTClaimsSet claims) {
		Object nonce = claims.getClaim("nonce");
		// A claim that is not a string is kept in its string form.
		return nonce == null ? null : nonce.toString();
	}

	@SuppressWarnings("unchecked")
	private static JSONArray groupIds(JWTClaimsSet claims) {
		JSONArray groupIds = new JSONArray();
		Object claim = claims.getClaim("groupIds");
		// A missing claim, or one that is not a list, leaves the list empty, and so the user gets
		// no mapped roles.
		if (claim instanceof List) {
			groupIds.addAll((List<?>) claim);
		}
		return groupIds;
	}

	@Override
	public String getName() {
		return userId;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public boolean isSetupUser() {
		return authenticationType == AuthenticationType.SETUP;
	}

	@Override
	public AuthenticationType getUserAuthenticationType() {
		return authenticationType;
	}

	public boolean isUserInRole(String role) {
		return roles.contains(role);
	}

	/** Null for the setup user. */
	public AccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * @return The access token value, renewed first with the refresh token when it has expired.
	 */
	public String getCurrentAccessToken() throws AuthenticatorException {
		// Locking on the shared AccessToken makes the expiry check and the refresh run for one
		// caller at a time.
		synchronized (accessToken) {
			// An expired token with no refresh token is returned as it is.
			if (accessToken.hasExpired() && accessToken.getRefreshToken() != null) {
				authenticator.refreshAccessToken(accessToken.getClientId(), accessToken.getClientSecret(), accessToken.getRefreshToken(), accessToken.getScope(), accessToken);
			}
			return accessToken.getAccessToken();
		}
	}

	/** Null for a user authenticated with a bearer token. */
	public String getIdToken() {
		return idToken;
	}

	/** The nonce of the id_token, or null. */
	public String getNonce() {
		return nonce;
	}

	/** The shared session state of this user (without the client secret). */
	@SuppressWarnings("unchecked")
	public JSONObject toJson() {
		// The nonce and the client secret are not written, so a principal read back from this JSON
		// has no nonce and needs the secret supplied again.
		JSONObject json = new JSONObject();
		json.put("user_id", userId);
		json.put("auth_type", authenticationType.name());
		json.put("access_token", accessToken.getAccessToken());
		json.put("refresh_token", accessToken.getRefreshToken());
		json.put("expiry_time", Long.valueOf(accessToken.getExpiryTime()));
		json.put("client_id", accessToken.getClientId());
		json.put("authorizing_client_id", accessToken.getAuthorizingClientId());
		json.put("impersonation", Boolean.valueOf(accessToken.isImpersonationPermitted()));
		json.put("scope", AuthenticatorHelper.serializeScopes(accessToken.getScope()));
		json.put("id_token", idToken);
		// The same array object is stored, not a copy.
		json.put("group_ids", groupIds);
		return json;
	}

	/** Without the tokens. */
	@Override
	public String toString() {
		return String.format("JsaPrincipal[userId=%s, type=%s, groups=%s, roles=%s, %s]", userId, authenticationType, groupIds, roles, accessToken);
	}
}
