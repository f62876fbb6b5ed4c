/*
 * Exercises the registration client against an in-process authorization server that is started
 * once per class with users loaded from a classpath properties file. One test takes a single
 * registration through create, find, get, update and delete. Along the way it checks the ETag
 * precondition, wrong and insufficient credentials, and that toString hides secrets. The other
 * test checks server URL validation for a wrong path and for a closed port. Every registration
 * call except the two credential-failure ones goes through admin(), and expect() turns a
 * RegistrationException into an assertion on its error code.
 */
package com.ibm.team.integration.auth.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.integration.core.common.json.JSONArray;
import com.ibm.team.integration.core.common.json.JSONObject;

import authserver.AuthServer;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Client registrations at the authorization server stand-in, and checking its url.
 */
public class RegistrationActionTest {

	private static AuthServer authServer;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server bind any free port, so tests read the real address through
		// getBaseUrl rather than assuming one.
		authServer = AuthServer.start(0, AuthServer.class.getResourceAsStream("/authserver/users.properties"));
	}

	@AfterClass
	public static void stop() throws Exception {
		authServer.stop();
	}

	private static RegistrationAction admin(RegistrationAction action) {
		// The result is chained further, so the header setter acts as a builder step that makes
		// the request authenticate as the administrator.
		return action.setBasicAuthorizationHeaderValue("admin", "adminpw");
	}

	@Test
	public void findGetCreateUpdateDelete() throws Exception {
		String base = authServer.getBaseUrl();
		JSONObject created = admin(RegistrationAction.create(null, base, "/jsa")).addTrustedUri("https://app.example:443/ctx").setApplicationName("App")
				.addLogoutLandingUri("https://app.example/ctx/bye").setFunctionalUserId("fn", new String[] { "cn=g" }).execute();
		String uri = (String) created.get(RegistrationAction.REGISTRATION_CLIENT_URI_PARM);
		assertNotNull(created.get(RegistrationAction.CLIENT_SECRET_PARM));

		// A prefix search with the portless form of the path finds exactly this registration and
		// returns its client URI, while an unknown client_id gives an empty result rather than an
		// error.
		JSONArray found = (JSONArray) admin(RegistrationAction.find(null, base, "trusted_uri_prefixes", "https://app.example/ctx")).execute().get("result");
		assertEquals(1, found.size());
		assertEquals(uri, found.get(0));
		assertEquals(0, ((JSONArray) admin(RegistrationAction.find(null, base, "client_id", "other")).execute().get("result")).size());

		JSONObject registration = admin(RegistrationAction.get(null, uri, "jsa")).execute();
		assertEquals("App", registration.get("client_name"));
		JSONArray trusted = (JSONArray) registration.get("trusted_uri_prefixes");
		assertTrue(trusted.toString(), trusted.contains("https://app.example/ctx/") && trusted.contains("https://localhost/ctx/") && trusted.contains("https://127.0.0.1/ctx/"));

		// an update changes the name and keeps the rest
		admin(RegistrationAction.update(null, uri, "jsa")).setApplicationName("App 2").setETag((String) registration.get("etag")).execute();
		JSONObject updated = admin(RegistrationAction.get(null, uri, "jsa")).execute();
		assertEquals("App 2", updated.get("client_name"));
		// The update sent only a new name, so the secret, functional user, trusted prefixes and
		// logout URI must all survive it.
		assertEquals(created.get("client_secret"), updated.get("client_secret"));
		assertEquals("fn", updated.get("functional_user_id"));
		assertEquals(trusted.size(), ((JSONArray) updated.get("trusted_uri_prefixes")).size());
		assertTrue(((JSONArray) updated.get("post_logout_redirect_uris")).contains("https://app.example/ctx/bye"));

		// the string form shows neither the secret nor the admin credentials
		String shown = admin(RegistrationAction.update(null, uri, "jsa")).setSecret("s3cret").toString();
		assertTrue(shown, !shown.contains("s3cret") && !shown.contains(AuthenticatorUtil.createEncodedBasicCredentials("admin", "adminpw")));
		// This reuses the ETag read before the first update, which has since changed, so the
		// server must refuse with the precondition error.
		expect("_registration_precoditionfailed", admin(RegistrationAction.update(null, uri, "jsa")).setApplicationName("App 3").setETag((String) registration.get("etag")));
		// A wrong password fails authentication, while a valid non-admin user is authenticated but
		// refused, which is why the two error codes differ.
		expect("_registration_unauthorized", RegistrationAction.get(null, uri, "jsa").setBasicAuthorizationHeaderValue("admin", "wrong"));
		expect("_registration_forbidden", RegistrationAction.get(null, uri, "jsa").setBasicAuthorizationHeaderValue("alice", "alicepw"));
		admin(RegistrationAction.delete(null, uri)).execute();
		expect("_registration_notfound", admin(RegistrationAction.get(null, uri, "jsa")));
	}

	@Test
	public void checkForValidAndRunningAuthorizationServer() throws Exception {
		AuthenticatorUtil.checkForValidAndRunningAuthorizationServer(null, authServer.getBaseUrl());
		// Binding port 0 and closing the socket at once yields a port that nothing is listening
		// on, so connecting to it fails with an I/O error.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		// Each pair is the expected error code followed by the URL that should cause it.
		String[][] cases = { { "_invalid_auth_server_url", authServer.getBaseUrl() + "/elsewhere" }, { "_http_client_io_exception", "http://127.0.0.1:" + socket.getLocalPort() } };
		for (String[] c : cases) {
			try {
				AuthenticatorUtil.checkForValidAndRunningAuthorizationServer(RegistrationAction.createHttpClientSecurityConfiguration(), c[1]);
				fail(c[0]);
			} catch (AuthenticatorException e) {
				assertEquals(c[0], e.getErrorCode());
			}
		}
	}

	/**
	 * Only RegistrationException is caught, so any other AuthenticatorException propagates and
	 * fails the test, and an execute that succeeds fails with the expected code as its message.
	 */
	private static void expect(String errorCode, RegistrationAction action) throws AuthenticatorException {
		try {
			action.execute();
			fail(errorCode);
		} catch (RegistrationException e) {
			assertEquals(errorCode, e.getErrorCode());
		}
	}
}
