/*
 * Keeps its own closeable-typed reference to the wrapped client so that close, which the parent
 * leaves empty, can close it; requests still go through the parent's doExecute.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;

import java.io.IOException;

import javax.servlet.ServletContext;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * An AuthorizingHttpClient that owns the client it wraps: closing it closes that client.
 */
public final class CloseableAuthorizingHttpClient extends AuthorizingHttpClient {

	/**
	 * The same object the parent holds as its plain client.
	 */
	private final CloseableHttpClient vanillaHttpClient;

	public CloseableAuthorizingHttpClient(ServletContext servletContext, IJsaPrincipal principal, String userId, String[] accessTokenScopes,
			CloseableHttpClient vanillaHttpClient, HttpClient fallBackHttpClient, Object reserved) {
		super(servletContext, principal, userId, accessTokenScopes, vanillaHttpClient, fallBackHttpClient, reserved);
		this.vanillaHttpClient = vanillaHttpClient;
	}

	@Override
	public void close() throws IOException {
		// Only the wrapped client is closed; the fall-back client given to the constructor stays
		// open.
		vanillaHttpClient.close();
	}
}
