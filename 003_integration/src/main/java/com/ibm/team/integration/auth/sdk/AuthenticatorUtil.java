/*
 * Static helpers for the authentication SDK: a shared error-response writer (which
 * AuthenticatorException reads when its class loads), HTTP Basic credential encoding, a probe of
 * an OpenID Connect discovery document, and checks that turn a Bearer WWW-Authenticate challenge
 * into an AuthenticatorException. Every failure path raises AuthenticatorException with a message,
 * an error code and a status of 500 or 502, and that exception's constructor also logs it.
 */
package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.auth.sdk.internal.AuthenticatorHelper;
import com.ibm.team.integration.auth.sdk.internal.AuthenticatorResponseWriter;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.core.common.http.JSONEntity;
import com.ibm.team.integration.core.common.json.JSONObject;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;

public final class AuthenticatorUtil {
	/**
	 * A single instance shared by all callers, handed out by getAuthenticatorResponseWriter.
	 */
	private final static IAuthenticatorResponseWriter authenticatorResponseWriter = new AuthenticatorResponseWriter();
	private final static MessageBundle _messages = Messages.bundle;
	
	public static IAuthenticatorResponseWriter getAuthenticatorResponseWriter() {
		return authenticatorResponseWriter;
	}

	/**
	 * Creates an encoded string with the basic credentials string concatenated in it by the ':' separator.
	 * @param _userId
	 * @param _password
	 * @return A Base64 encoded string with the credentials in it.
	 */
	public static String createEncodedBasicCredentials(String _userId, String _password) {
		// The id and password are joined with ':' without escaping; for example "u" and "p" give
		// "u:p", whose UTF-8 bytes encode to "dTpw".
		final String creds = String.format("%s:%s", _userId, _password);
		try {
			return Base64.encodeBase64String(creds.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Verifies whether an OAuth authorization server is running.
	 * @param httpClientSecurityConfiguration
	 * @param _authDiscoveryUrl
	 * @throws AuthenticatorException Thrown if either the provided authorization server or associated infrastructure seems to be down.
	 * This is done by checking whether its openid-configuration returns a non-empty JSON object.
	 */
	public static void checkForValidAndRunningAuthorizationServer(IHttpClientSecurityConfiguration httpClientSecurityConfiguration, String _authDiscoveryUrl) 
			throws AuthenticatorException
	{
		// The client is built from the given security configuration before the URL argument is
		// validated.
		HttpClient httpClient = AuthenticatorHelper.createHttpClient(httpClientSecurityConfiguration);
		if (_authDiscoveryUrl == null)
		{
			IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", "NOT_PROVIDED");
			String developerMessage = String.format("The authorization discovery url cannot be null");
			throw new AuthenticatorException(msg, "_invalid_auth_server_url", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, developerMessage);
		}
		URI discoveryUrl;
		try
		{
			// The suffix is appended verbatim, so a base URL ending in '/' produces
			// "//.well-known" in the path.
			discoveryUrl = new URI(_authDiscoveryUrl + "/.well-known/openid-configuration");
		}
		catch (URISyntaxException e)
		{
			IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", _authDiscoveryUrl);
			String developerMessage = String.format("The authorization discovery url \"%s\" has syntactic problems", _authDiscoveryUrl + "/.well-known/openid-configuration");
			throw new AuthenticatorException(msg, "_invalid_auth_server_url", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, developerMessage);
		}
		// A URL without a scheme parses as a relative URI, fails this check and is rejected before
		// any request is sent.
		if (!discoveryUrl.isAbsolute()) {
			IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", _authDiscoveryUrl);
			String developerMessage = String.format("The authorization discovery url \"%s\" is not absolute", discoveryUrl);
			throw new AuthenticatorException(msg, "_invalid_auth_server_url", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, developerMessage);
		}
		final HttpGet request = new HttpGet(discoveryUrl);
		request.setHeader("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$

		HttpResponse response = null;
		try {
			// A fresh HttpClientContext per call means no cookies or auth state are carried over
			// from other requests.
			response = httpClient.execute(request, HttpClientContext.create());
			int status = response.getStatusLine().getStatusCode();

			// Only exactly 200 is accepted; any other status, including other 2xx codes, goes to
			// the error branch.
			if (status == HttpServletResponse.SC_OK){
				JSONObject result;
				try {
					result = JSONEntity.getJSONObject(response);
				} catch (IOException e) {
					IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", _authDiscoveryUrl);
					String developerMessage = String.format("The authorization discovery url \"%s\" is producing an IOException", _authDiscoveryUrl + "/.well-known/openid-configuration");
					throw new AuthenticatorException(msg, "_invalid_auth_server_url", HttpServletResponse.SC_BAD_GATEWAY, e, developerMessage);
				}
				// The body must be a non-empty object: a null result or "{}" is treated as failure
				// and reported as 502, because the upstream server answered but not usefully.
				if (result != null && result.size() > 0) {
					// This is a proper response. 
				} else {
					// We need a valid json object as response
					IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", _authDiscoveryUrl);
					String developerMessage = String.format("The authorization discovery url \"%s\" is not returning entries", _authDiscoveryUrl + "/.well-known/openid-configuration");
					throw new AuthenticatorException(msg, "_invalid_auth_server_url", HttpServletResponse.SC_BAD_GATEWAY, developerMessage);
				}					
			}
			else {
				IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", _authDiscoveryUrl);
				// The body is parsed only when it is declared as JSON; otherwise the result is an
				// empty object, so the error code and description are null and appear as "null" in
				// the developer message.
				JSONObject errorResponse = getJSONResponse(response);					
				String _errorCode = (String) errorResponse.get("error");
				String _errorDescription = (String) errorResponse.get("error_description");
				String developerMessage = String.format("The authorization discovery url \"%s\" is not returning an expected response. It has error code %s and description \"%s\"", _authDiscoveryUrl + "/.well-known/openid-configuration", _errorCode, _errorDescription);
				throw new AuthenticatorException(msg, "_invalid_auth_server_url", HttpServletResponse.SC_BAD_GATEWAY, developerMessage);
			}
		} catch (ClientProtocolException e) {
			IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException");
			throw new AuthenticatorException(msg, "_http_client_protocol_exception", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		} catch (IOException e) {
			IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException");
			throw new AuthenticatorException(msg, "_http_client_io_exception", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		} finally {
			// Close the response, ignoring any problems
			HttpClientUtils.closeQuietly(response);
		}
	}

	/**
	 * Returns an empty JSONObject instead of null when the Content-Type header is missing or not
	 * JSON. startsWith accepts values with parameters, such as "application/json; charset=UTF-8",
	 * but the comparison is case-sensitive.
	 */
	public static JSONObject getJSONResponse(HttpResponse response) throws AuthenticatorException
	{
		JSONObject jsonObject = new JSONObject();
		Header contentTypeHeader = response.getFirstHeader("Content-Type");
		if (contentTypeHeader != null && contentTypeHeader.getValue().startsWith("application/json"))
		{
			try {
				jsonObject = JSONEntity.getJSONObject(response);
			} catch (IOException e) {
				IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException");
				throw new AuthenticatorException(msg, "_http_client_io_exception", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}
		}
		return jsonObject;
	}
	
	/**
	 * Quick bearer response verifier.
	 * @param _response
	 * @throws AuthenticatorException Thrown when a WWW-Authenticate header has a bearer realm. 
	 */
	public static void verifyBearerResponse(HttpResponse _response) throws AuthenticatorException {
		boolean isBearerRealm;
		String errorCode;
		String errorDescription;
		// Each header is judged on its own with state reset, so an error from one header is never
		// paired with a bearer realm from another. Only the first header that has a bearer realm
		// throws; if none has one, the method returns normally.
		for (Header authenticateHeader : _response.getHeaders("WWW-Authenticate"))
		{
			isBearerRealm = false;
			errorCode = null;
			errorDescription = null;
			for (HeaderElement headerElement : authenticateHeader.getElements())
			{
				// HttpClient splits a value like Bearer realm="api", error="invalid_token" into
				// elements whose first name is "Bearer realm", which lower-casing and trimming
				// turn into "bearer realm". That example throws with code "invalid_token" and a
				// null description.
				final String name = headerElement.getName().toLowerCase(Locale.ENGLISH).trim();
				final String value = headerElement.getValue();
				if ("bearer realm".equals(name)) {
					isBearerRealm = true;
				}
				else if ("error".equals(name)) {
					errorCode = value;
				}
				else if ("error_description".equals(name)) {
					errorDescription = value;
				}
			}
			if (isBearerRealm)
			{
				// The two-argument constructor gives status 500 and marks the exception as a
				// bearer problem, so serializeResponse adds WWW-Authenticate headers.
				throw new AuthenticatorException(errorCode, errorDescription);
			}
		}
	}
	
	/**
	 * Treats the list as one challenge with no per-header reset: the pairs may come in any order,
	 * and for a repeated name the last value wins.
	 */
	public static void verifyBearerResponse(List<Map.Entry<String, String>> headerElements) throws AuthenticatorException {
		boolean isBearerRealm = false;
		String errorCode = null;
		String errorDescription = null;
		for (Map.Entry<String, String> headerElement : headerElements)
		{
			final String name = headerElement.getKey().toLowerCase(Locale.ENGLISH).trim();
			final String value = headerElement.getValue();
			if ("bearer realm".equals(name)) {
				isBearerRealm = true;
			}
			else if ("error".equals(name)) {
				errorCode = value;
			}
			else if ("error_description".equals(name)) {
				errorDescription = value;
			}
		}
		if (isBearerRealm)
		{
			throw new AuthenticatorException(errorCode, errorDescription);
		}		
	}

	/**
	 * Only null and "" count as empty; a whitespace-only string such as " " does not.
	 */
	public static boolean isEmpty(String _str) {
		if (_str == null || _str.length() == 0)
		{
			return true;
		}
		return false;
	}
}
