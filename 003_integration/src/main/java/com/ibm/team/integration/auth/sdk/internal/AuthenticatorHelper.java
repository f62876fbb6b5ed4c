/*
 * Builds the outbound requests the SDK sends to the authorization server, each aimed at an
 * endpoint url looked up in the discovery document given to the constructor. It also holds static
 * helpers for TLS-configured http clients, scope conversion, WWW-Authenticate challenges and
 * templated class path resources. Every endpoint request goes through uri(), which throws a 502
 * AuthenticatorException when the key is absent or its value is not a valid uri. Token endpoint
 * requests also go through tokenRequest(), which adds client_secret_basic credentials and a UTF-8
 * form body. Scopes move between string arrays checked against SCOPES, space-separated strings,
 * and boolean arrays indexed in SCOPES' order.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorFactory;
import com.ibm.team.integration.auth.sdk.AuthenticatorUtil;
import com.ibm.team.integration.auth.sdk.IAuthenticator.IAuthenticationConfiguration;
import com.ibm.team.integration.auth.sdk.IHttpClientSecurityConfiguration;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;

/**
 * The requests to the authorization server's endpoints (read from its discovery document), the SDK's http clients,
 * scopes, challenges and resources.
 */
public final class AuthenticatorHelper {

	private static final ILog _logger = Log.getLogger(AuthenticatorHelper.class);
	private static final MessageBundle _messages = Messages.bundle;

	/** The scopes an application may ask for; a scope set is a boolean array in this order. */
	private static final List<String> SCOPES = Arrays.asList("openid", "general", "profile", "email");
	private static final String JWT_BEARER_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";

	/**
	 * Written only by the constructor; values are held as Object so that getEndPoint's instanceof
	 * check decides what counts as an endpoint.
	 */
	private final Map<String, Object> endpoints;

	/**
	 * @param endpoints The authorization server's discovery document.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public AuthenticatorHelper(Map<String, String> endpoints) {
		// Copies the discovery document, so later changes to the caller's map do not reach this
		// helper.
		this.endpoints = new HashMap<String, Object>((Map) endpoints);
	}

	// ---- http clients ----

	public static CloseableHttpClient createHttpClient(ServletContext servletContext) throws AuthenticatorException {
		return createHttpClient(createInternalHttpClientSecurityConfiguration(servletContext));
	}

	public static CloseableHttpClient createHttpClient(IHttpClientSecurityConfiguration configuration) throws AuthenticatorException {
		// A null configuration gets the defaults; the cast means only the SDK's own
		// HttpClientSecurityConfiguration is accepted, and any other implementation throws
		// ClassCastException.
		HttpClientSecurityConfiguration c = (HttpClientSecurityConfiguration) (configuration == null ? new HttpClientSecurityConfiguration() : configuration);
		HttpClientBuilder builder = HttpClients.custom();
		try {
			SSLContextBuilder ssl = SSLContexts.custom();
			if (!c.isVerifyCertificates()) {
				if (!c.isSuppressVerifyCertificatesWarning()) {
					_logger.warn(_messages.message("SSOSDK.ApplicationError"), "The certificates of the servers the SDK calls are not verified");
				}
				ssl.loadTrustMaterial(TrustAllStrategy.INSTANCE);
				builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
			} else if (c.getTrustStore() != null) {
				// The trust store file is read without a store password; a trust strategy set
				// alongside it is applied too, and a null strategy adds nothing.
				ssl.loadTrustMaterial(new File(c.getTrustStore()), null, c.getTrustStrategy());
			} else if (c.getTrustStrategy() != null) {
				// A strategy alone is loaded without a store file, so it is consulted on top of
				// the JVM's default trust material.
				ssl.loadTrustMaterial(c.getTrustStrategy());
			}
			if (c.getKeyStore() != null) {
				// One password opens both the key store and its key; an unset password is passed
				// as null for both.
				char[] password = c.getKeyPassword() == null ? null : c.getKeyPassword().toCharArray();
				ssl.loadKeyMaterial(new File(c.getKeyStore()), password, password);
			}
			builder.setSSLContext(ssl.build());
		} catch (GeneralSecurityException e) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"), "_http_client_security_configuration", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		} catch (IOException e) {
			// An IOException here comes from reading the trust store or key store file, for
			// example a wrong path, and gets the same error code as a bad certificate setting.
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"), "_http_client_security_configuration", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
		return builder.build();
	}

	/**
	 * The settings from the servlet context attributes verify_certificates, suppress_certificate_warning (Boolean or
	 * "true"/"false"), trust_store, key_store, key_password (String) and trust_strategy (a TrustStrategy).
	 */
	public static IHttpClientSecurityConfiguration createInternalHttpClientSecurityConfiguration(ServletContext sc) {
		Object verify = sc.getAttribute(AuthenticatorFactory.VERIFY_CERTIFICATES);
		Object suppress = sc.getAttribute(AuthenticatorFactory.SUPPRESS_CERTIFICATE_WARNING);
		Object trustStrategy = sc.getAttribute(AuthenticatorFactory.TRUST_STRATEGY);
		// Verification stays on when the attribute is absent; any present value whose text is not
		// "true" (case-insensitive), for example "no", turns it off. The warning is suppressed
		// only by a value reading "true". The trust_store, key_store and key_password attributes
		// must be Strings and trust_strategy a TrustStrategy, or the casts throw
		// ClassCastException.
		return new HttpClientSecurityConfiguration()
				.setVerifyCertificates(verify == null || Boolean.parseBoolean(verify.toString()))
				.setSuppressVerifyCertificatesWarning(suppress != null && Boolean.parseBoolean(suppress.toString()))
				.setTrustStore((String) sc.getAttribute(AuthenticatorFactory.TRUST_STORE))
				.setKeyStore((String) sc.getAttribute(AuthenticatorFactory.KEY_STORE))
				.setKeyPassword((String) sc.getAttribute(AuthenticatorFactory.KEY_PASSWORD))
				.setTrustStrategy((TrustStrategy) trustStrategy);
	}

	// ---- scopes ----

	/**
	 * @return The scopes, if each is one of openid, general, profile and email.
	 */
	public static String[] checkScopeValidity(String[] scopes) throws AuthenticatorException {
		// The match is case-sensitive, so "OpenID" fails; duplicates pass, and so does an empty
		// array, because containsAll of nothing is true.
		if (scopes == null || !SCOPES.containsAll(Arrays.asList(scopes))) {
			String devMessage = String.format("The scopes %s are not among the supported scopes %s", scopes == null ? null : Arrays.asList(scopes), SCOPES);
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"), "invalid_scope", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage);
		}
		return scopes;
	}

	/**
	 * The array must hold at least four entries, one per SCOPES position; null gives "". Example:
	 * {true, false, true, false} gives "openid profile".
	 */
	public static String serializeScopes(boolean[] scopes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; scopes != null && i < SCOPES.size(); i++) {
			if (scopes[i]) {
				sb.append(sb.length() == 0 ? "" : " ").append(SCOPES.get(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Joins with single spaces without checking the names; scopes must not be null. Example:
	 * {"openid", "email"} gives "openid email".
	 */
	public static String serializeScopes(String[] scopes) {
		StringBuilder sb = new StringBuilder();
		for (String scope : scopes) {
			sb.append(sb.length() == 0 ? "" : " ").append(scope);
		}
		return sb.toString();
	}

	/** Scopes other than openid, general, profile and email are left out. */
	public static boolean[] parseScopes(String scopes) {
		// Trims and splits on runs of whitespace; null becomes no scopes. Example: " openid  email
		// x" gives {true, false, false, true}, with the unknown "x" dropped.
		return parseScopes(scopes == null ? new String[0] : scopes.trim().split("\\s+"));
	}

	public static boolean[] parseScopes(String[] scopes) {
		// Always four entries in SCOPES' order; a repeated scope just sets the same entry again.
		boolean[] result = new boolean[SCOPES.size()];
		for (String scope : scopes) {
			int i = SCOPES.indexOf(scope);
			if (i >= 0) {
				result[i] = true;
			}
		}
		return result;
	}

	// ---- responses ----

	/**
	 * Sets the Bearer challenge (RFC 6750), with the error when there is one, and a Basic challenge as well when
	 * basicChallenge is set and basic protection is on (or unknown).
	 */
	public static void setWWWAuthenticateHeaders(HttpServletResponse response, String error, String errorDescription, String realm,
			IAuthenticationConfiguration authConfig, boolean basicChallenge) {
		// A null realm is sent as an empty quoted string.
		String realmValue = quote(realm == null ? "" : realm);
		StringBuilder bearer = new StringBuilder("Bearer realm=").append(realmValue);
		if (error != null) {
			bearer.append(", error=").append(quote(error));
			if (errorDescription != null) {
				bearer.append(", error_description=").append(quote(errorDescription));
			}
		}
		// setHeader replaces any WWW-Authenticate header set earlier, so the Bearer challenge
		// always comes first and the Basic one is added after it.
		response.setHeader("WWW-Authenticate", bearer.toString());
		// With no configuration to consult, the Basic challenge is sent whenever basicChallenge is
		// set.
		if (basicChallenge && (authConfig == null || authConfig.protectBasic())) {
			response.addHeader("WWW-Authenticate", "Basic realm=" + realmValue);
		}
	}

	private static String quote(String value) {
		// Backslashes are escaped before quotes, so the backslashes added for quotes are not
		// doubled. Example: a"b becomes "a\"b".
		return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	/**
	 * Sends the class path resource at path, each key of vars replaced with its value.
	 */
	public static void sendResource(HttpServletResponse response, int status, String path, ServletContext servletContext, Map<String, String> vars, String contentType) throws IOException {
		// Resolved by Class.getResourceAsStream, so a path without a leading "/" is relative to
		// this class's package.
		InputStream in = AuthenticatorHelper.class.getResourceAsStream(path);
		if (in == null) {
			throw new FileNotFoundException(path);
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				content.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// The whole resource is decoded as UTF-8 before any replacement.
		String text = content.toString("UTF-8");
		for (Map.Entry<String, String> var : vars.entrySet()) {
			// Replacements run in the map's iteration order, so a value containing another key may
			// be replaced again by a later entry; a null value removes its key from the text. vars
			// must not be null.
			text = text.replace(var.getKey(), var.getValue() == null ? "" : var.getValue());
		}
		byte[] bytes = text.getBytes("UTF-8");
		response.setStatus(status);
		response.setContentType(contentType);
		// The length comes from the encoded bytes, not the character count, so multi-byte
		// characters are counted correctly.
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
		// Commits the response, so no headers can be changed after this call.
		response.flushBuffer();
	}

	// ---- endpoints ----

	/** An endpoint of the discovery document, or null. */
	public String getEndPoint(String key) {
		Object value = endpoints.get(key);
		// A key whose value is not a String, such as a nested object in the discovery document,
		// reads as null, just like a missing key.
		return value instanceof String ? (String) value : null;
	}

	/** The url prefix of a separate login service that takes the credentials of the implicit flow (discovery key "identity_provider_prefix"), or null. */
	public String getIdentityProviderPrefix() {
		return getEndPoint("identity_provider_prefix");
	}

	public HttpGet getIntrospectionRequest(String clientId, String clientSecret, String token) throws AuthenticatorException {
		// The token travels as the "token" query parameter, and the request carries the client's
		// Basic credentials.
		return clientAuthenticated(new HttpGet(uri("introspection_endpoint", "token", token)), clientId, clientSecret);
	}

	/** The implicit grant (response_type "id_token token") that the SDK runs itself with the user's Basic credentials or LTPA token. */
	public HttpGet getImplicitAuthRequest(String clientId, String redirectUri, String[] scopes, String nonce, Authenticator.IImplicitCredentials credentials) throws AuthenticatorException {
		// The parameter values are encoded by URIBuilder, including the space in "id_token token";
		// a null nonce or redirectUri is left out of the query.
		HttpGet request = new HttpGet(uri("authorization_endpoint", "response_type", "id_token token", "client_id", clientId, "redirect_uri", redirectUri,
				"scope", serializeScopes(scopes), "nonce", nonce));
		// Credentials of neither type leave the request without an Authorization or Cookie header.
		if (credentials instanceof Authenticator.BasicCredentials) {
			request.setHeader("Authorization", "Basic " + ((Authenticator.BasicCredentials) credentials).getEncodedBasicCreds());
		} else if (credentials instanceof Authenticator.LtpaCredentials) {
			request.setHeader("Cookie", ((Authenticator.LtpaCredentials) credentials).getLtpaTokenPair());
		}
		return request;
	}

	public HttpPost getAuthorizationCodeRequest(String clientId, String clientSecret, String code, String redirectUri) throws AuthenticatorException {
		return tokenRequest(clientId, clientSecret, "grant_type", "authorization_code", "code", code, "redirect_uri", redirectUri);
	}

	public HttpPost getClientCredentialsGrantParms(String clientId, String clientSecret, boolean[] scope) throws AuthenticatorException {
		return tokenRequest(clientId, clientSecret, "grant_type", "client_credentials", "scope", serializeScopes(scope));
	}

	/**
	 * The jwt-bearer grant (RFC 7523) for a user: the assertion is signed HS256 with the client secret when the secret
	 * is long enough for it (32 bytes), else unsigned; the client authenticates with its secret either way.
	 */
	public HttpPost getJwtBearerGrantParms(String clientId, String clientSecret, String userId, boolean[] scope) throws AuthenticatorException {
		long now = System.currentTimeMillis();
		// The assertion names the client as issuer, the user as subject and the token endpoint as
		// audience. It expires 300000 ms (five minutes) after issue, and its random jwtID makes
		// each assertion distinct.
		JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(clientId).subject(userId).audience(getEndPoint("token_endpoint"))
				.issueTime(new Date(now)).expirationTime(new Date(now + 300000L)).jwtID(UUID.randomUUID().toString()).build();
		String assertion;
		try {
			byte[] key = clientSecret.getBytes("UTF-8");
			if (key.length >= 32) {
				SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
				jwt.sign(new MACSigner(key));
				assertion = jwt.serialize();
			} else {
				assertion = new PlainJWT(claims).serialize();
			}
		} catch (JOSEException e) {
			// Signing failures are reported as an SDK fault with status 500.
			throw new AuthenticatorException(_messages.message("Authenticator.SdkError"), "sso_sdk_bug", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		} catch (UnsupportedEncodingException e) {
			// The JVM always supports UTF-8, so this branch is not expected to run.
			throw new RuntimeException(e);
		}
		return tokenRequest(clientId, clientSecret, "grant_type", JWT_BEARER_GRANT, "assertion", assertion, "scope", serializeScopes(scope));
	}

	public HttpPost getRefreshTokenGrantParms(String clientId, String clientSecret, String refreshToken) throws AuthenticatorException {
		return tokenRequest(clientId, clientSecret, "grant_type", "refresh_token", "refresh_token", refreshToken);
	}

	/** The uris of the applications in the single sign-on group (discovery key "coverage_map_endpoint"). */
	public HttpGet getCoverageMap() throws AuthenticatorException {
		// Unlike the token requests, the coverage map request carries no client credentials, only
		// the Accept header.
		HttpGet request = new HttpGet(uri("coverage_map_endpoint"));
		request.setHeader("Accept", "application/json");
		return request;
	}

	public HttpGet getUserInfoParms(String accessToken) throws AuthenticatorException {
		HttpGet request = new HttpGet(uri("userinfo_endpoint"));
		request.setHeader("Authorization", "Bearer " + accessToken);
		request.setHeader("Accept", "application/json");
		return request;
	}

	/**
	 * @param encodedPostLogoutUri The already encoded uri the user-agent returns to, or null.
	 */
	public String getEndSessionRedirectLocation(String idToken, String encodedPostLogoutUri) throws AuthenticatorException {
		// A null idToken leaves out id_token_hint, so the location may have no query yet.
		StringBuilder location = new StringBuilder(uri("end_session_endpoint", "id_token_hint", idToken));
		if (encodedPostLogoutUri != null) {
			location.append(location.indexOf("?") < 0 ? '?' : '&').append("post_logout_redirect_uri=").append(encodedPostLogoutUri);
		}
		return location.toString();
	}

	/** The endpoint with the parameters (name, value pairs; null values are left out) added to its query. */
	private String uri(String endpointKey, String... parameters) throws AuthenticatorException {
		String endpoint = getEndPoint(endpointKey);
		if (endpoint == null) {
			String devMessage = String.format("The authorization server's discovery document has no \"%s\"", endpointKey);
			// A 502 status marks the authorization server's document, not the application, as the
			// source of the error.
			throw new AuthenticatorException(_messages.message("SSOSDK.AuthorizationServerError"), "_missing_auth_server_endpoint", HttpServletResponse.SC_BAD_GATEWAY, devMessage);
		}
		try {
			URIBuilder builder = new URIBuilder(endpoint);
			// parameters must alternate name and value; an odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < parameters.length; i += 2) {
				if (parameters[i + 1] != null) {
					// addParameter appends, so query parameters already in the endpoint url are
					// kept.
					builder.addParameter(parameters[i], parameters[i + 1]);
				}
			}
			return builder.build().toString();
		} catch (URISyntaxException e) {
			String devMessage = String.format("The authorization server's \"%s\" is not a valid uri: %s", endpointKey, endpoint);
			throw new AuthenticatorException(_messages.message("SSOSDK.AuthorizationServerError"), "_invalid_auth_server_endpoint", HttpServletResponse.SC_BAD_GATEWAY, e, devMessage);
		}
	}

	private HttpPost tokenRequest(String clientId, String clientSecret, String... parameters) throws AuthenticatorException {
		// Every token request authenticates the client with its id and secret and asks for JSON.
		HttpPost request = clientAuthenticated(new HttpPost(uri("token_endpoint")), clientId, clientSecret);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// The varargs are name and value pairs, so their count must be even.
		for (int i = 0; i < parameters.length; i += 2) {
			form.add(new BasicNameValuePair(parameters[i], parameters[i + 1]));
		}
		try {
			request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return request;
	}

	/** Client authentication client_secret_basic: the form-encoded id and secret (RFC 6749 2.3.1). */
	private static <T extends HttpRequestBase> T clientAuthenticated(T request, String clientId, String clientSecret) {
		try {
			// The id and secret are URL-encoded before the credentials are built, so a colon
			// inside either cannot be confused with the separator. Example: "a:b" becomes "a%3Ab".
			request.setHeader("Authorization", "Basic " + AuthenticatorUtil.createEncodedBasicCredentials(URLEncoder.encode(clientId, "UTF-8"), URLEncoder.encode(clientSecret, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// All client-authenticated requests, including introspection, ask for JSON.
		request.setHeader("Accept", "application/json");
		return request;
	}
}
