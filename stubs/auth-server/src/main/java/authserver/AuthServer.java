// Stand-in of the OpenID Connect authorization server that the SSO SDK (003_integration) and 001_oidc talk to:
// discovery, authorization (login form, Basic/LTPA implicit, prompt=none), token, introspection, userinfo,
// end session, coverage map, client registration. Users come from a properties file, registrations live in memory.
package authserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;

/**
 * A small OpenID Connect authorization server on 127.0.0.1, base URL {@code http://127.0.0.1:<port>/oidc}.
 * <p>
 * The users file is a properties file: {@code user.<id>=<password>}, {@code groups.<id>=<group DN>;<group DN>...},
 * {@code admins=<id>,<id>} (the users allowed to manage client registrations). Tokens live an hour. The browser session cookie is an LTPA-style
 * cookie ({@value #SESSION_COOKIE}) that server-side callers may present instead of Basic credentials.
 * <p>
 * Start: {@code java -cp ... authserver.AuthServer <port> <users file>}; in-process:
 * {@link #start(int, InputStream)}, {@link #getBaseUrl()}, {@link #stop()}.
 */
public class AuthServer {
	public static final String CONTEXT = "/oidc";
	public static final String SESSION_COOKIE = "LtpaToken2";
	static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
	static final List<String> DEFAULT_SCOPES = Arrays.asList("openid", "profile", "email", "general");
	static final long CODE_LIFETIME_MS = 60000L, SESSION_LIFETIME_MS = 7200000L, TOKEN_LIFETIME_S = 3600L;

	/** What a code, an access token, a refresh token or a session stands for. */
	static class Grant {
		String user, clientId, scope, grantType, nonce, redirectUri, sessionId;
		List<String> groups;
		long expiry;
		boolean expired() { return System.currentTimeMillis() > expiry; }
	}

	private final Properties users;
	private final Server server;
	private final SecureRandom random = new SecureRandom();
	private volatile boolean registrationEnabled = true;
	private final Map<String, JSONObject> clients = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, Grant> sessions = new ConcurrentHashMap<String, Grant>();
	private final Map<String, Grant> codes = new ConcurrentHashMap<String, Grant>();
	private final Map<String, Grant> accessTokens = new ConcurrentHashMap<String, Grant>();
	private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<String, Grant>();

	private AuthServer(int port, Properties users) throws Exception {
		this.users = users;
		QueuedThreadPool pool = new QueuedThreadPool();
		pool.setDaemon(true);
		server = new Server(pool);
		ServerConnector connector = new ServerConnector(server, null, new ScheduledExecutorScheduler("auth-server", true), null, -1, -1,
				new HttpConnectionFactory());
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath(CONTEXT);
		context.addServlet(new ServletHolder(new Endpoints()), "/*");
		server.setHandler(context);
	}

	public static AuthServer start(int port, InputStream usersStream) throws Exception {
		Properties p = new Properties();
		p.load(usersStream);
		AuthServer authServer = new AuthServer(port, p);
		authServer.server.start();
		return authServer;
	}

	/** The URL the SDK calls the authorization server URL (auth_url): discovery is below it. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + CONTEXT;
	}

	/** With registration off, discovery names no registration endpoint and the endpoint answers 404. */
	public void setRegistrationEnabled(boolean enabled) {
		registrationEnabled = enabled;
	}

	public void stop() throws Exception {
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: AuthServer <port> <users file>");
			System.exit(2);
		}
		AuthServer s;
		InputStream in = new java.io.FileInputStream(args[1]);
		try {
			s = start(Integer.parseInt(args[0]), in);
		} finally {
			in.close();
		}
		System.out.println("Authorization server stand-in at " + s.getBaseUrl());
		s.server.join();
	}

	// ---- users ----

	private boolean checkPassword(String user, String password) {
		String expected = user == null ? null : users.getProperty("user." + user);
		return expected != null && expected.equals(password);
	}

	private boolean userExists(String user) {
		return user != null && users.getProperty("user." + user) != null;
	}

	private List<String> groupsOf(String user) {
		return split(users.getProperty("groups." + user, ""), ";");
	}

	private boolean isAdmin(String user) {
		return split(users.getProperty("admins", ""), ",").contains(user);
	}

	private static List<String> split(String s, String separator) {
		List<String> result = new ArrayList<String>();
		if (s != null) {
			for (String part : s.split(separator)) {
				if (!part.trim().isEmpty()) {
					result.add(part.trim());
				}
			}
		}
		return result;
	}

	/** [user, password] from a Basic Authorization header, or null. */
	private static String[] basicCredentials(HttpServletRequest req) {
		String h = req.getHeader("Authorization");
		if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return new String[] { null, null };
		}
		int colon = decoded.indexOf(':');
		return colon < 0 ? new String[] { decoded, null } : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
	}

	// ---- clients, tokens ----

	private String newToken() {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/** The registered client authenticated by Basic credentials (client_secret_basic), or null. */
	private JSONObject authenticateClient(HttpServletRequest req) {
		String[] creds = basicCredentials(req);
		if (creds == null) {
			return null;
		}
		for (int i = 0; i < 2; i++) { // client_secret_basic form-encodes both (RFC 6749 2.3.1)
			try {
				creds[i] = creds[i] == null ? null : URLDecoder.decode(creds[i], "UTF-8");
			} catch (Exception e) {
				// left as sent
			}
		}
		JSONObject client = creds[0] == null ? null : clients.get(creds[0]);
		return client != null && creds[1] != null && creds[1].equals(client.get("client_secret")) ? client : null;
	}

	private static List<String> strings(Object jsonArray) {
		List<String> result = new ArrayList<String>();
		if (jsonArray instanceof List) {
			for (Object o : (List<?>) jsonArray) {
				result.add(String.valueOf(o));
			}
		}
		return result;
	}

	/** The asked scopes the client is registered for; all of them when none is asked. */
	private static String grantScope(JSONObject client, String asked) {
		List<String> allowed = client.get("scope") == null ? DEFAULT_SCOPES : split((String) client.get("scope"), " ");
		if (asked == null || asked.trim().isEmpty()) {
			return String.join(" ", allowed);
		}
		List<String> granted = new ArrayList<String>();
		for (String s : split(asked, " ")) {
			if (allowed.contains(s) && !granted.contains(s)) {
				granted.add(s);
			}
		}
		return String.join(" ", granted);
	}

	private static JSONArray toArray(List<String> values) {
		JSONArray a = new JSONArray();
		a.addAll(values);
		return a;
	}

	private Grant grant(String user, JSONObject client, String scope, String grantType, long lifetimeMs) {
		Grant g = new Grant();
		g.user = user;
		g.groups = user == null ? new ArrayList<String>() : groupsOf(user);
		g.clientId = (String) client.get("client_id");
		g.scope = scope;
		g.grantType = grantType;
		g.expiry = System.currentTimeMillis() + lifetimeMs;
		return g;
	}

	/** Issues an access token (and for a user of a code grant a refresh token) as the token endpoint's JSON. */
	private JSONObject issueTokens(Grant g, JSONObject client, boolean withRefreshToken) throws JOSEException {
		Grant access = grant(g.user, client, g.scope, g.grantType, TOKEN_LIFETIME_S * 1000L);
		String accessToken = newToken();
		accessTokens.put(accessToken, access);
		JSONObject json = new JSONObject();
		json.put("access_token", accessToken);
		json.put("token_type", "bearer");
		json.put("expires_in", Long.valueOf(TOKEN_LIFETIME_S));
		json.put("scope", g.scope);
		if (withRefreshToken) {
			Grant refresh = grant(g.user, client, g.scope, g.grantType, Long.MAX_VALUE / 2);
			String refreshToken = newToken();
			refreshTokens.put(refreshToken, refresh);
			json.put("refresh_token", refreshToken);
		}
		if (g.user != null) {
			json.put("id_token", idToken(client, g.user, g.nonce));
		}
		return json;
	}

	/** An id_token, HS256 with the client secret. */
	private String idToken(JSONObject client, String user, String nonce) throws JOSEException {
		long now = System.currentTimeMillis();
		JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(getBaseUrl()).subject(user)
				.audience((String) client.get("client_id")).issueTime(new Date(now))
				.expirationTime(new Date(now + TOKEN_LIFETIME_S * 1000L)).claim("groupIds", groupsOf(user));
		if (nonce != null) {
			claims.claim("nonce", nonce);
		}
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims.build());
		jwt.sign(new MACSigner(((String) client.get("client_secret")).getBytes(StandardCharsets.UTF_8)));
		return jwt.serialize();
	}

	private static String sha256(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String etag(JSONObject registration) {
		return "\"" + sha256(registration.toJSONString()).substring(0, 20) + "\"";
	}

	/** The endpoints, dispatched on the path below the context. */
	class Endpoints extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String path = req.getPathInfo() == null ? "" : req.getPathInfo();
			try {
				if (path.equals("/.well-known/openid-configuration")) {
					discovery(resp);
				} else if (path.equals("/authorize")) {
					authorize(req, resp, params(req), null);
				} else if (path.equals("/login") && "POST".equals(req.getMethod())) {
					login(req, resp);
				} else if (path.equals("/token") && "POST".equals(req.getMethod())) {
					token(req, resp);
				} else if (path.equals("/introspect")) {
					introspect(req, resp);
				} else if (path.equals("/userinfo")) {
					userinfo(req, resp);
				} else if (path.equals("/logout")) {
					endSession(req, resp);
				} else if (path.equals("/coverage")) {
					JSONArray uris = new JSONArray();
					for (JSONObject client : clients.values()) {
						for (String uri : strings(client.get("trusted_uri_prefixes"))) {
							if (!uris.contains(uri)) {
								uris.add(uri);
							}
						}
					}
					resp.setHeader("Cache-Control", "max-age=300");
					send(resp, 200, uris.toJSONString());
				} else if (registrationEnabled && (path.equals("/register") || path.startsWith("/register/"))) {
					register(req, resp, path.length() > "/register/".length() ? path.substring("/register/".length()) : null);
				} else {
					error(resp, 404, "not_found", "No such endpoint: " + path);
				}
			} catch (JOSEException e) {
				error(resp, 500, "server_error", e.getMessage());
			}
		}

		private Map<String, String> params(HttpServletRequest req) {
			Map<String, String> p = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
				p.put(e.getKey(), e.getValue()[0]);
			}
			return p;
		}

		private void send(HttpServletResponse resp, int status, String json) throws IOException {
			resp.setStatus(status);
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().write(json);
		}

		private void error(HttpServletResponse resp, int status, String error, String description) throws IOException {
			JSONObject json = new JSONObject();
			json.put("error", error);
			json.put("error_description", description);
			send(resp, status, json.toJSONString());
		}

		private void page(HttpServletResponse resp, int status, String title, String body) throws IOException {
			resp.setStatus(status);
			resp.setContentType("text/html;charset=UTF-8");
			resp.getWriter().write("<!DOCTYPE html><html><head><title>" + html(title) + "</title></head><body><h1>"
					+ html(title) + "</h1>" + body + "</body></html>");
		}

		/**
		 * OpenID Connect Discovery requires issuer, jwks_uri, response_types_supported,
		 * subject_types_supported and id_token_signing_alg_values_supported in this document; this
		 * stub publishes none of them, only endpoint URLs.
		 */
		private void discovery(HttpServletResponse resp) throws IOException {
			String base = getBaseUrl();
			JSONObject d = new JSONObject();
			d.put("authorization_endpoint", base + "/authorize");
			d.put("token_endpoint", base + "/token");
			d.put("introspection_endpoint", base + "/introspect");
			d.put("userinfo_endpoint", base + "/userinfo");
			d.put("end_session_endpoint", base + "/logout");
			d.put("coverage_map_endpoint", base + "/coverage");
			if (registrationEnabled) {
				d.put("registration_endpoint", base + "/register");
			}
			send(resp, 200, d.toJSONString());
		}

		// ---- authorization endpoint and login form ----

		/**
		 * Code flow and implicit flow. The user is the one of Basic credentials, of a session cookie, or the one who
		 * just logged in through the form ({@code loggedIn}); without one: prompt=none answers login_required,
		 * refused credentials a 401, a browser the login form.
		 */
		private void authorize(HttpServletRequest req, HttpServletResponse resp, Map<String, String> p, Grant loggedIn) throws IOException, JOSEException {
			JSONObject client = p.get("client_id") == null ? null : clients.get(p.get("client_id"));
			String redirectUri = p.get("redirect_uri");
			if (client == null || redirectUri == null || !strings(client.get("redirect_uris")).contains(redirectUri)) {
				page(resp, 400, "Invalid request", "<p>No client " + html(p.get("client_id")) + " with the redirect_uri " + html(redirectUri) + " is registered.</p>");
				return;
			}
			// Only the exact value "id_token token" selects the implicit flow; every other
			// response_type, unknown ones included, gets a code, whereas OAuth 2.0 answers an
			// unsupported response_type with the error unsupported_response_type.
			boolean implicit = "id_token token".equals(p.get("response_type")); // else the code flow
			String prompt = p.get("prompt") == null ? "" : p.get("prompt");
			Grant session = loggedIn;
			boolean credentialsSent = false;
			String[] basic = basicCredentials(req);
			if (session == null && basic != null) {
				credentialsSent = true;
				if (checkPassword(basic[0], basic[1])) {
					session = newSession(basic[0]);
				}
			} else if (session == null) {
				for (Cookie c : req.getCookies() == null ? new Cookie[0] : req.getCookies()) {
					if (c.getName().equalsIgnoreCase(SESSION_COOKIE)) {
						credentialsSent = true;
						Grant s = sessions.get(c.getValue());
						if (s != null && !s.expired()) {
							session = s;
							break;
						}
					}
				}
				if (session != null && prompt.contains("login")) { // re-authentication
					session = null;
					credentialsSent = false;
				}
			}
			if (session == null) {
				if (prompt.contains("none")) {
					redirectError(resp, redirectUri, p.get("state"), "login_required", "The user is not logged in");
				} else if (credentialsSent && implicit) {
					resp.setHeader("WWW-Authenticate", "Basic realm=\"" + CONTEXT + "\"");
					error(resp, 401, "login_required", "The credentials were refused");
				} else {
					loginForm(req, resp, p, null);
				}
				return;
			}
			String scope = grantScope(client, p.get("scope"));
			Grant g = grant(session.user, client, scope, implicit ? "implicit" : "authorization_code", CODE_LIFETIME_MS);
			g.nonce = p.get("nonce");
			g.redirectUri = redirectUri;
			g.sessionId = session.sessionId;
			StringBuilder location = new StringBuilder(redirectUri);
			if (implicit) {
				JSONObject tokens = issueTokens(g, client, false);
				location.append('#').append("access_token=").append(enc((String) tokens.get("access_token")))
						.append("&token_type=bearer&id_token=").append(enc((String) tokens.get("id_token")))
						.append("&expires_in=").append(TOKEN_LIFETIME_S).append("&scope=").append(enc(scope));
			} else {
				String code = newToken();
				codes.put(code, g);
				location.append(redirectUri.indexOf('?') < 0 ? '?' : '&').append("code=").append(enc(code));
			}
			location.append("&session_state=").append(sha256(g.clientId + " " + session.sessionId));
			if (p.get("state") != null) {
				location.append("&state=").append(enc(p.get("state")));
			}
			resp.setHeader("Cache-Control", "no-store");
			resp.sendRedirect(location.toString());
		}

		private void redirectError(HttpServletResponse resp, String redirectUri, String state, String error, String description) throws IOException {
			StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.indexOf('?') < 0 ? '?' : '&');
			location.append("error=").append(error).append("&error_description=").append(enc(description));
			if (state != null) {
				location.append("&state=").append(enc(state));
			}
			resp.sendRedirect(location.toString());
		}

		private Grant newSession(String user) {
			Grant s = new Grant();
			s.user = user;
			s.sessionId = newToken();
			s.expiry = System.currentTimeMillis() + SESSION_LIFETIME_MS;
			sessions.put(s.sessionId, s);
			return s;
		}

		private void loginForm(HttpServletRequest req, HttpServletResponse resp, Map<String, String> p, String message) throws IOException {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> e : p.entrySet()) {
				query.append(query.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
			}
			page(resp, 200, "Log in", (message == null ? "" : "<p class=\"error\">" + html(message) + "</p>")
					+ "<form method=\"post\" action=\"" + req.getContextPath() + "/login\">"
					+ "<input type=\"hidden\" name=\"query\" value=\"" + html(query.toString()) + "\">"
					+ "<label>User ID <input name=\"j_username\"></label> "
					+ "<label>Password <input type=\"password\" name=\"j_password\"></label> "
					+ "<button type=\"submit\">Log in</button></form>");
		}

		/** The login form's POST: on success a session cookie, then the authorization request the form carried. */
		private void login(HttpServletRequest req, HttpServletResponse resp) throws IOException, JOSEException {
			MultiMap<String> q = new MultiMap<String>();
			UrlEncoded.decodeUtf8To(req.getParameter("query") == null ? "" : req.getParameter("query"), q);
			Map<String, String> p = new LinkedHashMap<String, String>();
			for (String key : q.keySet()) {
				p.put(key, q.getValue(key, 0));
			}
			String user = req.getParameter("j_username");
			if (!checkPassword(user, req.getParameter("j_password"))) {
				loginForm(req, resp, p, "The user ID or password is not valid.");
				return;
			}
			Grant session = newSession(user);
			Cookie cookie = new Cookie(SESSION_COOKIE, session.sessionId);
			cookie.setPath("/");
			cookie.setHttpOnly(true);
			resp.addCookie(cookie);
			if (p.get("client_id") == null) {
				page(resp, 200, "Logged in", "<p>" + html(user) + " is logged in.</p>");
			} else {
				authorize(req, resp, p, session);
			}
		}

		// ---- token endpoint ----

		private void token(HttpServletRequest req, HttpServletResponse resp) throws IOException, JOSEException {
			resp.setHeader("Cache-Control", "no-store");
			JSONObject client = authenticateClient(req);
			if (client == null) {
				resp.setHeader("WWW-Authenticate", "Basic realm=\"" + CONTEXT + "\"");
				error(resp, 401, "invalid_client", "The client id or secret is not valid");
				return;
			}
			String grantType = req.getParameter("grant_type");
			String clientId = (String) client.get("client_id");
			if ("authorization_code".equals(grantType)) {
				Grant g = req.getParameter("code") == null ? null : codes.remove(req.getParameter("code"));
				String redirectUri = req.getParameter("redirect_uri");
				// OAuth 2.0 requires redirect_uri in the token request when the authorization
				// request carried one; this stub checks it only when it is sent.
				if (g == null || g.expired() || !clientId.equals(g.clientId) || (redirectUri != null && !redirectUri.equals(g.redirectUri))) {
					error(resp, 400, "invalid_grant", "The code is not valid");
					return;
				}
				send(resp, 200, issueTokens(g, client, true).toJSONString());
			} else if ("refresh_token".equals(grantType)) {
				String refreshToken = req.getParameter("refresh_token");
				Grant g = refreshToken == null ? null : refreshTokens.get(refreshToken);
				if (g == null || !clientId.equals(g.clientId)) {
					error(resp, 400, "invalid_grant", "The refresh token is not valid");
					return;
				}
				refreshTokens.remove(refreshToken);
				send(resp, 200, issueTokens(g, client, true).toJSONString());
			} else if ("client_credentials".equals(grantType)) {
				Grant g = grant(null, client, grantScope(client, req.getParameter("scope")), grantType, 0);
				send(resp, 200, issueTokens(g, client, false).toJSONString());
			} else if (JWT_BEARER.equals(grantType)) {
				String user = assertedUser(req.getParameter("assertion"));
				if (user == null) {
					error(resp, 400, "invalid_grant", "The assertion does not name a known user");
					return;
				}
				Grant g = grant(user, client, grantScope(client, req.getParameter("scope")), grantType, 0);
				send(resp, 200, issueTokens(g, client, false).toJSONString());
			} else {
				error(resp, 400, "unsupported_grant_type", "Unsupported grant type " + grantType);
			}
		}

		/** The known user a jwt-bearer assertion names (the client itself is authenticated by its secret), or null. */
		private String assertedUser(String assertion) {
			try {
				String user = JWTParser.parse(assertion).getJWTClaimsSet().getSubject();
				return userExists(user) ? user : null;
			} catch (Exception e) {
				return null;
			}
		}

		// ---- introspection, userinfo ----

		private void introspect(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			JSONObject client = authenticateClient(req);
			if (client == null) {
				resp.setHeader("WWW-Authenticate", "Basic realm=\"" + CONTEXT + "\"");
				error(resp, 401, "invalid_client", "The client id or secret is not valid");
				return;
			}
			String token = req.getParameter("token");
			Grant g = token == null ? null : accessTokens.get(token);
			JSONObject json = new JSONObject();
			json.put("active", Boolean.valueOf(g != null && !g.expired()));
			if (g != null && !g.expired()) {
				json.put("token_type", "bearer");
				json.put("exp", Long.valueOf(g.expiry / 1000L));
				json.put("scope", g.scope);
				json.put("client_id", g.clientId);
				json.put("grant_type", g.grantType);
				json.put("sub", g.user == null ? g.clientId : g.user);
				json.put("groupIds", toArray(g.groups));
				JSONObject owner = clients.get(g.clientId);
				if (g.user == null && owner != null && owner.get("functional_user_id") != null) {
					json.put("functional_user_id", owner.get("functional_user_id"));
					json.put("functional_user_groupIds", toArray(strings(owner.get("functional_user_groupIds"))));
				}
			}
			send(resp, 200, json.toJSONString());
		}

		private void userinfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String h = req.getHeader("Authorization");
			Grant g = h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? accessTokens.get(h.substring(7).trim()) : null;
			if (g == null || g.expired()) {
				resp.setHeader("WWW-Authenticate", "Bearer realm=\"" + getBaseUrl() + "\", error=\"invalid_token\"");
				error(resp, 401, "invalid_token", "No valid access token");
			} else {
				JSONObject json = new JSONObject();
				json.put("sub", g.user == null ? g.clientId : g.user);
				json.put("groupIds", toArray(g.groups));
				resp.setHeader("Cache-Control", "max-age=300");
				send(resp, 200, json.toJSONString());
			}
		}

		// ---- end session ----

		private void endSession(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			for (Cookie c : req.getCookies() == null ? new Cookie[0] : req.getCookies()) {
				if (c.getName().equals(SESSION_COOKIE) && sessions.remove(c.getValue()) != null) {
					Cookie gone = new Cookie(SESSION_COOKIE, "");
					gone.setPath("/");
					gone.setMaxAge(0);
					resp.addCookie(gone);
				}
			}
			String postLogout = req.getParameter("post_logout_redirect_uri");
			if (postLogout == null || postLogout.isEmpty()) {
				page(resp, 200, "Logged out", "<p>You are logged out.</p>");
				return;
			}
			JSONObject client = null; // the client the id_token_hint was issued to
			try {
				List<String> audience = JWTParser.parse(req.getParameter("id_token_hint")).getJWTClaimsSet().getAudience();
				client = audience.isEmpty() ? null : clients.get(audience.get(0));
			} catch (Exception e) {
				// no client
			}
			if (client == null || !strings(client.get("post_logout_redirect_uris")).contains(postLogout)) {
				page(resp, 400, "Logged out", "<p>You are logged out; " + html(postLogout) + " is not a registered logout page.</p>");
				return;
			}
			resp.setHeader("Cache-Control", "no-store");
			resp.sendRedirect(postLogout);
		}

		// ---- client registration ----

		private void register(HttpServletRequest req, HttpServletResponse resp, String clientId) throws IOException {
			String[] admin = basicCredentials(req);
			if (admin == null || !checkPassword(admin[0], admin[1])) {
				resp.setHeader("WWW-Authenticate", "Basic realm=\"" + CONTEXT + "\"");
				error(resp, 401, "invalid_token", "Administrator credentials are required");
				return;
			}
			if (!isAdmin(admin[0])) {
				error(resp, 403, "insufficient_scope", admin[0] + " may not manage client registrations");
				return;
			}
			resp.setHeader("Cache-Control", "no-store");
			String method = req.getMethod();
			if (clientId == null) {
				if (method.equals("GET")) {
					JSONArray list = new JSONArray();
					list.addAll(clients.values());
					JSONObject json = new JSONObject();
					json.put("data", list);
					send(resp, 200, json.toJSONString());
				} else {
					JSONObject body = readRegistration(req, resp);
					if (body != null) {
						if (body.get("client_id") == null) {
							body.put("client_id", newToken());
						}
						store(body, resp, 201);
					}
				}
				return;
			}
			synchronized (clients) {
				JSONObject existing = clients.get(clientId);
				if (existing == null) {
					error(resp, 404, "invalid_client_id", "No registration " + clientId);
					return;
				}
				String ifMatch = req.getHeader("If-Match");
				if (method.equals("GET")) {
					resp.setHeader("ETag", etag(existing));
					send(resp, 200, existing.toJSONString());
				} else if (ifMatch != null && !ifMatch.equals(etag(existing))) {
					error(resp, 412, "precondition_failed", "The registration was changed by someone else");
				} else if (method.equals("PUT")) {
					JSONObject body = readRegistration(req, resp);
					if (body != null) {
						body.put("client_id", clientId);
						store(body, resp, 200);
					}
				} else {
					clients.remove(clientId); // DELETE
					resp.setStatus(204);
				}
			}
		}

		/** The posted registration, or null once a 400 has been sent for a body that is not a JSON object. */
		private JSONObject readRegistration(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			Object parsed;
			try {
				parsed = JSONValue.parseWithException(req.getReader());
			} catch (net.minidev.json.parser.ParseException e) {
				parsed = null;
			}
			if (!(parsed instanceof JSONObject)) {
				error(resp, 400, "invalid_client_metadata", "The body must be a JSON object");
				return null;
			}
			return (JSONObject) parsed;
		}

		/** Stores a registration, issuing a secret when none was sent, and answers it with its ETag. */
		private void store(JSONObject registration, HttpServletResponse resp, int status) throws IOException {
			String id = (String) registration.get("client_id");
			Object secret = registration.get("client_secret");
			if (!(secret instanceof String) || ((String) secret).isEmpty()) {
				registration.put("client_secret", newToken());
			}
			registration.put("registration_client_uri", getBaseUrl() + "/register/" + enc(id).replace("+", "%20"));
			clients.put(id, registration);
			resp.setHeader("ETag", etag(registration));
			send(resp, status, registration.toJSONString());
		}
	}
}
