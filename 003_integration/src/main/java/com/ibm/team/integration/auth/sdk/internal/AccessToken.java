package com.ibm.team.integration.auth.sdk.internal;

/**
 * An access token and what belongs to it. It is renewed in place while other threads read it.
 */
public final class AccessToken {

	private volatile String accessToken;
	private volatile long expiryTime;
	private volatile boolean[] scope;
	private volatile String refreshToken = null;
	private final String clientId;
	private final String clientSecret;
	private final boolean impersonationPermitted;
	private final String authorizingClientId;

	/**
	 * @param expiryTime Epoch milliseconds.
	 * @param clientId The application's own client id.
	 * @param authorizingClientId The client the token was issued to.
	 */
	public AccessToken(String accessToken, long expiryTime, String clientId, String clientSecret, boolean impersonationPermitted, boolean[] scope, String authorizingClientId) {
		this.accessToken = accessToken;
		this.expiryTime = expiryTime;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.impersonationPermitted = impersonationPermitted;
		this.scope = scope;
		this.authorizingClientId = authorizingClientId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public boolean hasExpired() {
		return System.currentTimeMillis() >= expiryTime;
	}

	public boolean[] getScope() {
		return scope;
	}

	public void setScope(boolean[] scope) {
		this.scope = scope;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public boolean isImpersonationPermitted() {
		return impersonationPermitted;
	}

	public String getAuthorizingClientId() {
		return authorizingClientId;
	}

	/** Without the token values and the secret. */
	@Override
	public String toString() {
		return String.format("AccessToken[clientId=%s, authorizingClientId=%s, expiryTime=%tFT%<tT, scope=%s, impersonationPermitted=%s, refreshable=%s]",
				clientId, authorizingClientId, expiryTime, AuthenticatorHelper.serializeScopes(scope), impersonationPermitted, refreshToken != null);
	}
}
