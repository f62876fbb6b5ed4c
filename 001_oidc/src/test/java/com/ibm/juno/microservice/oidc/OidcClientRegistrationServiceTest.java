/*
 * Exercises OidcClientRegistrationService end to end against an AuthServer started once for the
 * class on port 0 and stopped after all tests. The server gets its accounts from an in-memory
 * text. Every test shares that one server, so each test registers under its own loopback port and
 * path to keep its registrations apart from the others. Two helpers register or renew, and look
 * up, with the admin account. The tests check the status strings of the configuration check and
 * the OidcException thrown on a conflicting, repeated or missing registration.
 */
package com.ibm.juno.microservice.oidc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import authserver.AuthServer;

/** Client registration against the authorization server stand-in on a free loopback port. */
public class OidcClientRegistrationServiceTest {
	/**
	 * Shared by all tests; the registrations made by one test stay on it for the next.
	 */
	private static AuthServer server;
	/**
	 * Read only after the server starts, because port 0 means the real port is chosen at start.
	 */
	private static String as;
	private final OidcClientRegistrationService svc = new OidcClientRegistrationService();

	@BeforeClass
	public static void startServer() throws Exception {
		// Defines the admin and alice accounts, with admin listed under admins; the test expects
		// alice to get "noadmin" from the configuration check.
		String users = "user.admin=adminpw\nuser.alice=alicepw\nadmins=admin\n";
		server = AuthServer.start(0, new ByteArrayInputStream(users.getBytes(StandardCharsets.UTF_8)));
		as = server.getBaseUrl();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private String[] setup(String clientId, String trustedUri) throws Exception {
		// Returns the client id, the client secret and the registration client URI at indexes 0, 1
		// and 2; index 1 matches client_secret and index 2 matches registration_client_uri in the
		// lookups below. The logout URI is the trusted URI plus "/bye".
		return svc.setupOidcClientRegistration(as, "admin", "adminpw", clientId, null, "App", trustedUri, "fu", trustedUri + "/bye");
	}

	private List<Map<String, ?>> findByUri(String trustedUri) throws Exception {
		// A null client id makes the lookup go by trusted URI.
		return svc.findOidcClientRegistration(as, "admin", "adminpw", null, trustedUri);
	}

	@Test
	public void verifyAuthServerConfiguration() throws Exception {
		assertEquals("success", svc.verifyAuthServerConfiguration(as, "admin", "adminpw"));
		// Null credentials also report "success".
		assertEquals("success", svc.verifyAuthServerConfiguration(as, null, null));
		int closedPort;
		// Binding port 0 and closing the socket at once yields a port that is no longer listened
		// on, so the URL below is unreachable.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		assertEquals("unreachable", svc.verifyAuthServerConfiguration("http://127.0.0.1:" + closedPort + "/oidc", "admin", "adminpw"));
		// The server answers at this URL, but the URL is not an authorization server URL, so the
		// result differs from "unreachable".
		assertEquals("invalid_as_url", svc.verifyAuthServerConfiguration(as + "/nothing", "admin", "adminpw"));
		assertEquals("invalidcredentials", svc.verifyAuthServerConfiguration(as, "admin", "wrong"));
		assertEquals("noadmin", svc.verifyAuthServerConfiguration(as, "alice", "alicepw"));
		// Changes the shared server; the finally block turns registration back on so the other
		// tests still see it enabled.
		server.setRegistrationEnabled(false);
		try {
			assertEquals("invalid_jsa", svc.verifyAuthServerConfiguration(as, "admin", "adminpw"));
		} finally {
			server.setRegistrationEnabled(true);
		}
		try {
			// An empty URL throws IllegalArgumentException instead of returning a status string.
			svc.verifyAuthServerConfiguration("", "admin", "adminpw");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void setupCreatesThenRenewsTheSecret() throws Exception {
		String[] created = setup(null, "http://127.0.0.1:9080/setup");
		assertNotNull(created[0]);
		assertNotNull(created[1]);
		assertTrue(created[2].startsWith(as));
		// Repeating the setup for the same trusted URI keeps the client id and registration URI
		// but issues a new secret.
		String[] again = setup(null, "http://127.0.0.1:9080/setup");
		assertEquals(created[0], again[0]);
		assertEquals(created[2], again[2]);
		assertNotEquals(created[1], again[1]);
		// The server holds the renewed secret, not the first one.
		assertEquals(again[1], findByUri("http://127.0.0.1:9080/setup").get(0).get("client_secret"));
		try {
			// A different client id for a trusted URI that is already registered throws.
			setup("another-id", "http://127.0.0.1:9080/setup");
			fail();
		} catch (OidcException expected) {
		}
	}

	@Test
	public void updateAddsPairedUrisAndKeepsExisting() throws Exception {
		String one = "http://127.0.0.1:9081/one", two = "http://127.0.0.1:9081/two";
		String[] created = setup(null, one);
		// The two lists are paired by index: the i-th logout URI belongs to the i-th trusted URI.
		// The client id and secret stay those of the existing registration.
		String[] updated = svc.updateOidcClientRegistration(as, "admin", "adminpw", Arrays.asList(one, two), Arrays.asList(one + "/bye", two + "/bye"));
		assertEquals(created[0], updated[0]);
		assertEquals(created[1], updated[1]);
		Map<String, ?> reg = findByUri(two).get(0);
		// Trusted URIs are stored as prefixes with a trailing "/".
		assertTrue(((List<?>) reg.get("trusted_uri_prefixes")).containsAll(Arrays.asList(one + "/", two + "/")));
		assertTrue(((List<?>) reg.get("post_logout_redirect_uris")).containsAll(Arrays.asList(one + "/bye", two + "/bye")));
		try {
			// Repeating the update fails because both URIs are already registered.
			svc.updateOidcClientRegistration(as, "admin", "adminpw", Arrays.asList(one, two), Arrays.asList(one + "/bye", two + "/bye"));
			fail("already registered");
		} catch (OidcException expected) {
		}
		try {
			// Fails because the first URI has no registration, even though the second one does.
			svc.updateOidcClientRegistration(as, "admin", "adminpw", Arrays.asList("http://127.0.0.1:9081/none", two), Arrays.asList("", two + "/bye"));
			fail("no such registration");
		} catch (OidcException expected) {
		}
	}

	@Test
	public void findByClientIdAndByTrustedUri() throws Exception {
		String[] created = setup("find-me", "http://127.0.0.1:9082/find");
		List<Map<String, ?>> byId = svc.findOidcClientRegistration(as, "admin", "adminpw", "find-me", null);
		assertEquals(1, byId.size());
		assertEquals(created[2], byId.get(0).get("registration_client_uri"));
		// A trailing "/" still finds the registration, matching its stored prefix form.
		assertEquals("find-me", findByUri("http://127.0.0.1:9082/find/").get(0).get("client_id"));
		assertTrue(findByUri("http://127.0.0.1:9082/elsewhere").isEmpty());
	}

	@Test
	public void deleteRemovesTheRegistration() throws Exception {
		String[] created = setup(null, "http://127.0.0.1:9083/gone");
		svc.deleteOidcClientRegistration(created[2], "admin", "adminpw");
		assertTrue(findByUri("http://127.0.0.1:9083/gone").isEmpty());
		try {
			// Deleting the same registration URI again throws OidcException.
			svc.deleteOidcClientRegistration(created[2], "admin", "adminpw");
			fail();
		} catch (OidcException expected) {
		}
	}
}
