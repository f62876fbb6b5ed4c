/*
 * Drives the SSOFilter-protected application from SsoTestSupport over real HTTP. The web and
 * re-authentication tests use a browser client that keeps cookies and never follows redirects.
 * These tests walk the authorization code flow by hand: fetch the login page named by the filter's
 * redirect, post the form, then follow each Location header. The other tests send basic, bearer or
 * LTPA credentials through the shared cookieless client, or hit the setup and error contexts. Each
 * result is read by position from the array that send() returns.
 */
package com.ibm.team.integration.auth.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

/**
 * SSOFilter with web, basic, bearer and LTPA protection, setup mode and error responses; a
 * re-authentication.
 */
public class SSOFilterTest extends SsoTestSupport {

	private static HttpPost login(String... fields) throws Exception {
		HttpPost post = new HttpPost(authServer.getBaseUrl() + "/login");
		// Arguments come in name/value pairs, and the integer division drops an unpaired last
		// argument.
		BasicNameValuePair[] form = new BasicNameValuePair[fields.length / 2];
		for (int i = 0; i < form.length; i++) {
			form[i] = new BasicNameValuePair(fields[2 * i], fields[2 * i + 1]);
		}
		post.setEntity(new UrlEncodedFormEntity(java.util.Arrays.asList(form)));
		return post;
	}

	/** Signs in at the login form of the authorization request; the location of the callback. */
	private static String signIn(CloseableHttpClient browser, String authorizationRequest, String user, String password) throws Exception {
		// Fetches the login page and pulls out the hidden query field, then unescapes its HTML
		// ampersands so the query is posted back exactly as the server issued it.
		Matcher query = Pattern.compile("name=\"query\" value=\"([^\"]*)\"").matcher(send(browser, new HttpGet(authorizationRequest))[1]);
		assertTrue(query.find());
		// Slot 3 is the Location of the login response, which points at the application's
		// callback.
		return send(browser, login("query", query.group(1).replace("&amp;", "&"), "j_username", user, "j_password", password))[3];
	}

	@Test
	public void webSignInThroughTheJsaServiceAndSignOut() throws Exception {
		BasicCookieStore cookies = new BasicCookieStore();
		// The browser user agent is sent here and again with the replayed cookie after sign-out,
		// so both requests reach the filter alike.
		CloseableHttpClient browser = HttpClients.custom().setDefaultCookieStore(cookies).disableRedirectHandling().setUserAgent("Mozilla/5.0").build();
		try {
			// Slot 4 carries the authorization request URL that signIn later follows, while the
			// body is the HTML page that loads the JSA script.
			String[] challenge = send(browser, new HttpGet(appUrl + "/app/page?x=1"));
			assertEquals("401", challenge[0]);
			assertTrue(challenge[2].startsWith("Bearer realm="));
			String script = appUrl + "/app/jsa?crypto_js=rollups%2Fsha256.js";
			// The CSRF placeholder must have been replaced with a real value before the page is
			// served.
			assertTrue(challenge[1], challenge[1].contains(script) && !challenge[1].contains("%CSRF_VALUE%") && challenge[1].contains("window.location.href"));
			assertTrue(send(browser, new HttpGet(script))[1].contains("CryptoJS"));

			// the user signs in at the authorization server's login form
			String callback = signIn(browser, challenge[4], "alice", "alicepw");
			assertTrue(callback, callback.startsWith(appUrl + "/app/jsa?code="));

			// the JSA service exchanges the code, starts the session and sends the browser back
			String[] back = send(browser, new HttpGet(callback));
			// The callback answers 303 to the originally requested page, query string included.
			assertEquals("303", back[0]);
			assertEquals(appUrl + "/app/page?x=1", back[3]);
			assertEquals("user=alice admin=false users=true", send(browser, new HttpGet(back[3]))[1]);
			// Keeps the value of the JSA_SESSION_IDENTITY cookie, or null if there is none, so it
			// can be replayed after sign-out.
			String identity = null;
			for (Cookie cookie : cookies.getCookies()) {
				identity = cookie.getName().equals("JSA_SESSION_IDENTITY") ? cookie.getValue() : identity;
			}

			String[] signout = send(browser, new HttpGet(appUrl + "/app/logout"));
			assertEquals("302", signout[0]);
			assertTrue(signout[3].startsWith(authServer.getBaseUrl() + "/logout?id_token_hint="));
			// The old session cookie is replayed through the cookieless client, so a 401 shows the
			// session ended on the server and not only in the browser's cookie store.
			assertEquals("401", send(client, new HttpGet(appUrl + "/app/page"), "Cookie", "JSA_SESSION_IDENTITY=" + identity, "User-Agent", "Mozilla/5.0")[0]);
		} finally {
			browser.close();
		}
	}

	@Test
	public void reAuthenticationConfirmsTheIdentity() throws Exception {
		CloseableHttpClient browser = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore()).disableRedirectHandling().build();
		try {
			String alice = basic("alice", "alicepw");
			// Basic credentials authenticate the request, and ?reauth makes Page ask for
			// confirmation, which forces a fresh login with the current ID token as hint.
			String[] start = send(browser, new HttpGet(appUrl + "/app/page?reauth"), "Authorization", alice);
			assertEquals("401", start[0]);
			assertTrue(start[4], start[4].contains("&prompt=login&id_token_hint="));

			// the user signs in again; the JSA service's confirm callback returns to the page with a confirmation_state
			String callback = signIn(browser, start[4], "alice", "alicepw");
			assertTrue(callback, callback.startsWith(appUrl + "/app/jsa?confirm=true&code="));
			String back = send(browser, new HttpGet(callback))[3];
			assertTrue(back, back.startsWith(appUrl + "/app/page?confirmation_state=code%3D"));
			// A confirmation_state whose code has been altered must make confirmIdentity answer
			// false, while the untouched state answers true.
			assertEquals("confirmed=false", send(browser, new HttpGet(back.replace("code%3D", "code%3Dx")), "Authorization", alice)[1]);
			assertEquals("confirmed=true", send(browser, new HttpGet(back), "Authorization", alice)[1]);
		} finally {
			browser.close();
		}
	}

	@Test
	public void basicCredentials() throws Exception {
		assertEquals("user=alice admin=false users=true", send(client, new HttpGet(appUrl + "/app/page"), "Authorization", basic("alice", "alicepw"))[1]);
		// Roles come from group_roles_mapping: alice's only group maps to user, and admin's two
		// groups map to admin and user.
		assertEquals("user=admin admin=true users=true", send(client, new HttpGet(appUrl + "/app/page"), "Authorization", basic("admin", "adminpw"))[1]);
		String[] refused = send(client, new HttpGet(appUrl + "/app/page"), "Authorization", basic("alice", "wrong"));
		assertEquals("401", refused[0]);
		assertTrue(refused[1], refused[1].contains("_invalid_basic_credentials"));
	}

	@Test
	public void bearerTokens() throws Exception {
		// Tokens are minted from the application's own servlet context, so the filter serving /app
		// recognizes them.
		BearerTokenProviderFactory tokens = new BearerTokenProviderFactory(appContext.getServletContext());
		String token = tokens.createBearerTokenProvider("alice").getBearerToken();
		assertEquals("user=alice admin=false users=true", send(client, new HttpGet(appUrl + "/app/page"), "Authorization", "Bearer " + token)[1]);
		String[] unknown = send(client, new HttpGet(appUrl + "/app/page"), "Authorization", "Bearer unknown");
		assertEquals("401", unknown[0]);
		assertTrue(unknown[2].contains("error=\"invalid_token\""));
		// This token is known but carries only the openid scope, so it gets 403
		// insufficient_scope, whereas an unknown token gets 401 invalid_token.
		String openidOnly = tokens.createBearerTokenProvider("bob", new String[] { "openid" }).getBearerToken();
		String[] insufficient = send(client, new HttpGet(appUrl + "/app/page"), "Authorization", "Bearer " + openidOnly);
		assertEquals("403", insufficient[0]);
		assertTrue(insufficient[2].contains("error=\"insufficient_scope\""));
	}

	@Test
	public void ltpaTokenCookie() throws Exception {
		// Logs in directly at the server without a query, keeps slot 5 (Set-Cookie) and replays
		// only its name=value part; bob has no groups, so he gets neither role.
		String ltpaToken = send(client, login("j_username", "bob", "j_password", "bobpw"))[5].split(";")[0];
		assertTrue(ltpaToken, ltpaToken.startsWith("LtpaToken2="));
		assertEquals("user=bob admin=false users=false", send(client, new HttpGet(appUrl + "/app/page"), "Cookie", ltpaToken)[1]);
	}

	@Test
	public void setupUserWithoutClientParameters() throws Exception {
		// No credentials are sent at all: the setup context's setup_user_id and setup_user_roles
		// alone authenticate the request as boss with the admin role.
		assertEquals("user=boss admin=true users=false", send(client, new HttpGet(appUrl + "/setup/page"))[1]);
	}

	@Test
	public void errorsThroughTheResponseWriterOrTheErrorHandler() throws Exception {
		// The filter on /err fails because group_roles_mapping there is not a map, and Accept:
		// application/json makes the response writer answer with JSON.
		String[] written = send(client, new HttpGet(appUrl + "/err/plain/page"), "Accept", "application/json");
		assertEquals("500", written[0]);
		assertTrue(written[1], written[1].replace(" ", "").contains("\"error_code\":\"group_roles_parameter_not_map\"") && written[1].contains("error_message_useraction"));
		// With error_handler configured, Handler writes the response instead, so the status and
		// body are its own.
		String[] handled = send(client, new HttpGet(appUrl + "/err/handled/page"));
		assertEquals("503 handled group_roles_parameter_not_map", handled[0] + " " + handled[1]);
	}
}
