package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorFactory;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;

import javax.servlet.ServletContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * An http client that sends the requests of a wrapped client with the user's bearer token, to the applications of
 * the authorization server's single sign-on group only (its coverage map). When no token can be had for an unknown
 * user id, the fall-back client sends the request, without a token. Closing it leaves the wrapped clients open.
 */
@SuppressWarnings("deprecation")
public class AuthorizingHttpClient extends CloseableHttpClient {

	private final ServletContext servletContext;
	private final BearerTokenProvider bearerTokenProvider;
	private final HttpClient vanillaHttpClient;
	private final HttpClient fallBackHttpClient;

	/**
	 * @param principal The user whose token is sent, or null to impersonate userId.
	 * @param accessTokenScopes The scopes of an impersonation token, or null for all.
	 * @param fallBackHttpClient The client for requests when userId is unknown to the authorization server, or null.
	 * @param reserved Not used; always null.
	 */
	public AuthorizingHttpClient(ServletContext servletContext, IJsaPrincipal principal, String userId, String[] accessTokenScopes,
			HttpClient vanillaHttpClient, HttpClient fallBackHttpClient, Object reserved) {
		this.servletContext = servletContext;
		this.bearerTokenProvider = new BearerTokenProvider(servletContext, principal, userId, accessTokenScopes);
		this.vanillaHttpClient = vanillaHttpClient;
		this.fallBackHttpClient = fallBackHttpClient;
	}

	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
		HttpClient client = vanillaHttpClient;
		try {
			Authenticator authenticator = (Authenticator) AuthenticatorFactory.getAuthenticator(servletContext);
			authenticator.initializeParameters(false);
			if (authenticator.isCoveredBySsoGroup(targetUri(target, request))) {
				request.setHeader("Authorization", "Bearer " + bearerTokenProvider.getBearerToken());
			}
		} catch (AuthenticatorException e) {
			if (fallBackHttpClient == null || !"_unknown_user_id_for_impersonation".equals(e.getErrorCode())) {
				throw new ClientProtocolException(e.getDevMessage(), e);
			}
			client = fallBackHttpClient;
		}
		return closeable(client.execute(target, request, context));
	}

	/** The scheme, authority and path the request goes to. */
	private static String targetUri(HttpHost target, HttpRequest request) {
		URI uri = request instanceof HttpUriRequest ? ((HttpUriRequest) request).getURI() : URI.create(request.getRequestLine().getUri());
		if (!uri.isAbsolute()) {
			uri = URI.create(target.toURI()).resolve(uri);
		}
		return uri.getScheme() + "://" + uri.getRawAuthority() + (uri.getRawPath() == null ? "" : uri.getRawPath());
	}

	/** The response, closeable: closing a response of a client that does not give closeable ones consumes its entity. */
	private static CloseableHttpResponse closeable(final HttpResponse response) {
		if (response instanceof CloseableHttpResponse) {
			return (CloseableHttpResponse) response;
		}
		return (CloseableHttpResponse) Proxy.newProxyInstance(CloseableHttpResponse.class.getClassLoader(), new Class<?>[] { CloseableHttpResponse.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("close") && method.getParameterTypes().length == 0) {
							EntityUtils.consume(response.getEntity());
							return null;
						}
						try {
							return method.invoke(response, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public HttpParams getParams() {
		return vanillaHttpClient.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return vanillaHttpClient.getConnectionManager();
	}
}
