/*
 * Drives the SSO test application set up by the superclass: a basic-auth request fetches a bearer
 * token for alice, and that token must then authenticate her on its own. Query flags on /app/page
 * (token, current, call, closeable) choose what the page does, and send returns the status at
 * index 0 and the body at index 1. Each factory must refuse the setup user with one error code.
 */
package com.ibm.team.integration.auth.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.integration.auth.sdk.internal.JsaPrincipal;

import javax.servlet.ServletContext;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.junit.Test;

/**
 * Bearer tokens and authorizing http clients for a principal, a user id or the current user of the
 * request; never for the setup user.
 */
public class FactoriesTest extends SsoTestSupport {

	private static final IJsaPrincipal SETUP_USER = new JsaPrincipal("ADMIN", new String[0]);

	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws AuthenticatorException with exactly this code; a normal
	 * return fails with the code as its message, and any other exception fails the test.
	 */
	private static void expectError(String errorCode, Call call) throws Exception {
		try {
			call.run();
			fail(errorCode);
		} catch (AuthenticatorException e) {
			assertEquals(errorCode, e.getErrorCode());
		}
	}

	@Test
	public void bearerTokenProviders() throws Exception {
		String page = appUrl + "/app/page";
		String aliceToken = send(client, new HttpGet(page + "?token"), "Authorization", basic("alice", "alicepw"))[1];
		// The token alone, sent as Bearer, maps back to alice with the same admin and users flags.
		assertEquals("user=alice admin=false users=true", send(client, new HttpGet(page), "Authorization", "Bearer " + aliceToken)[1]);

		// a token for a user id: SSOFilterTest.bearerTokens
		BearerTokenProviderFactory factory = new BearerTokenProviderFactory(appContext.getServletContext());
		// The error code is checked whichever step throws, whether creating the provider or asking
		// it for a token.
		expectError("_unknown_user_id_for_impersonation", () -> factory.createBearerTokenProvider("nobody").getBearerToken());
		expectError("setup_user_cannot_create_outbound_http_client", () -> factory.createBearerTokenProvider(SETUP_USER));
	}

	@Test
	public void theCurrentUserOfARequestThroughSSOFilter() throws Exception {
		String page = appUrl + "/app/page";
		String aliceToken = send(client, new HttpGet(page + "?current&token"), "Authorization", basic("alice", "alicepw"))[1];
		assertEquals("user=alice admin=false users=true", send(client, new HttpGet(page), "Authorization", "Bearer " + aliceToken)[1]);
		// With call, the page requests the given URL through an authorizing client, so this body
		// shows that the outbound request was authenticated as alice.
		assertEquals("user=alice admin=false users=true", send(client, new HttpGet(page + "?current&call=" + page), "Authorization", basic("alice", "alicepw"))[1]);
		// /err/page is not behind the filter
		String[] outside = send(client, new HttpGet(appUrl + "/err/page?current&token"));
		// Outside the filter there is no current user, so the token request fails with status 500
		// and this code.
		assertTrue(outside[0] + outside[1], outside[0].equals("500") && outside[1].contains("no_user_for_bearer_token"));
	}

	@Test
	public void authorizingClientsSendTheBearerToken() throws Exception {
		String page = appUrl + "/app/page";
		String expected = "user=alice admin=false users=true";
		assertEquals(expected, send(client, new HttpGet(page + "?call=" + page), "Authorization", basic("alice", "alicepw"))[1]);
		assertEquals(expected, send(client, new HttpGet(page + "?closeable&call=" + page), "Authorization", basic("alice", "alicepw"))[1]);

		ServletContext servletContext = appContext.getServletContext();
		String refused = "setup_user_cannot_create_outbound_http_client";
		expectError(refused, () -> new AuthorizingHttpClientFactory(servletContext).createAuthorizingHttpClient(SETUP_USER, HttpClients.createDefault()));
		expectError(refused, () -> new AuthorizingCloseableHttpClientFactory(servletContext).createAuthorizingHttpClient(SETUP_USER, HttpClients.createDefault()));
	}
}
