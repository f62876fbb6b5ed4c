/*
 * Sets up, once per test class, an authorization server from inline user properties and a Jetty
 * application on a loopback port with /app, /setup and /err contexts. Subclasses share both
 * servers plus a client that sends neither cookies nor follows redirects. The application is
 * registered as a client only after app.start(), because its trusted URI needs the bound port. The
 * returned client_id and secret then become a context attribute for SSOFilter. Page and Jsa are
 * the servlets behind the filters, and Handler is the error handler class named in one /err
 * filter's parameters.
 */
package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.core.common.json.JSONObject;

import authserver.AuthServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.ibm.team.integration.auth.sdk.service.SSOFilter;

/**
 * The authorization server stand-in and an application in Jetty on free loopback ports: SSOFilter protects /app
 * (JSA service /app/jsa, sign-out /app/logout) and /setup (no client parameters); /err has a bad group_roles_mapping.
 */
public abstract class SsoTestSupport {

	protected static AuthServer authServer;
	protected static Server app;
	protected static String appUrl;
	protected static ServletContextHandler appContext;
	protected static CloseableHttpClient client;

	@BeforeClass
	public static void startServers() throws Exception {
		// Each user gets a password, admin is listed under admins, and groups are given per user
		// with ; between distinguished names; bob has no groups line.
		String users = "user.alice=alicepw\nuser.bob=bobpw\nuser.admin=adminpw\nadmins=admin\ngroups.alice=cn=users,dc=example\n"
				+ "groups.admin=cn=admins,dc=example;cn=users,dc=example\n";
		authServer = AuthServer.start(0, new ByteArrayInputStream(users.getBytes("UTF-8")));
		app = new Server();
		ServerConnector connector = new ServerConnector(app);
		connector.setHost("127.0.0.1");
		app.addConnector(connector);
		// Both /jsa and /logout map to Jsa, which chooses between the JSA service and sign-out by
		// servlet path.
		appContext = context("/app", filter("jsa_service", "jsa"));
		appContext.addServlet(Jsa.class, "/jsa");
		appContext.addServlet(Jsa.class, "/logout");
		// setup_user_roles is a JSON array written as a string, and this context never receives
		// client_parameters.
		ServletContextHandler setup = context("/setup", filter("jsa_service", "jsa", "setup_user_id", "boss", "setup_user_roles", "[\"admin\"]"));
		// Two filters on separate paths show the same broken configuration once through the
		// default response writer and once through Handler.
		ServletContextHandler err = new ServletContextHandler();
		err.setContextPath("/err");
		err.addFilter(filter("jsa_service", "jsa"), "/plain/*", EnumSet.of(DispatcherType.REQUEST));
		err.addFilter(filter("jsa_service", "jsa", "error_handler", Handler.class.getName()), "/handled/*", EnumSet.of(DispatcherType.REQUEST));
		err.addServlet(Page.class, "/*");
		app.setHandler(new ContextHandlerCollection(appContext, setup, err));
		app.start();
		// The connector's port is known only after start, so appUrl and the registration below
		// must wait for it.
		appUrl = "http://127.0.0.1:" + connector.getLocalPort();

		// The registration trusts the /app/ prefix at the runtime port, which covers the /app/jsa
		// callbacks used in SSOFilterTest.
		JSONObject registration = RegistrationAction.create(null, authServer.getBaseUrl(), "jsa").setBasicAuthorizationHeaderValue("admin", "adminpw")
				.addTrustedUri(appUrl + "/app/").execute();
		Map<String, String> clientParameters = new HashMap<String, String>();
		clientParameters.put("client_id", (String) registration.get("client_id"));
		clientParameters.put("client_secret", (String) registration.get("client_secret"));
		clientParameters.put("auth_url", authServer.getBaseUrl());
		Map<String, String[]> groupRoles = new HashMap<String, String[]>();
		groupRoles.put("cn=admins,dc=example", new String[] { "admin" });
		groupRoles.put("cn=users,dc=example", new String[] { "user" });
		// Client data and the role mapping are context attributes rather than filter init
		// parameters; the mapping goes from group DN to role names.
		appContext.setAttribute("client_parameters", clientParameters);
		appContext.setAttribute("group_roles_mapping", groupRoles);
		// The application runs over plain http, and a cookie marked Secure would not be sent back
		// over http.
		appContext.setAttribute("disable_secure_cookies", Boolean.TRUE);
		err.setAttribute("client_parameters", clientParameters);
		// A string where a map is expected triggers group_roles_parameter_not_map for every
		// request on /err.
		err.setAttribute("group_roles_mapping", "not a map");
		client = HttpClients.custom().disableCookieManagement().disableRedirectHandling().build();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		// Shutdown runs in reverse order of startup.
		client.close();
		app.stop();
		authServer.stop();
	}

	private static ServletContextHandler context(String path, FilterHolder filter) {
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath(path);
		context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(Page.class, "/*");
		return context;
	}

	/**
	 * Parameters come in name/value pairs, so an odd count would index past the end of the array.
	 */
	private static FilterHolder filter(String... initParameters) {
		FilterHolder filter = new FilterHolder(SSOFilter.class);
		for (int i = 0; i < initParameters.length; i += 2) {
			filter.setInitParameter(initParameters[i], initParameters[i + 1]);
		}
		return filter;
	}

	/** Status, body, WWW-Authenticate, Location, X-JSA-AUTHORIZATION-REDIRECT, Set-Cookie. */
	protected static String[] send(HttpClient httpClient, HttpUriRequest request, String... headers) throws IOException {
		for (int i = 0; i < headers.length; i += 2) {
			request.addHeader(headers[i], headers[i + 1]);
		}
		HttpResponse response = httpClient.execute(request);
		// EntityUtils.toString reads the whole body, which consumes the entity so the connection
		// can be reused; header slots stay null when a header is absent.
		String[] result = { String.valueOf(response.getStatusLine().getStatusCode()), EntityUtils.toString(response.getEntity()), null, null, null, null };
		String[] names = { "WWW-Authenticate", "Location", "X-JSA-AUTHORIZATION-REDIRECT", "Set-Cookie" };
		for (int i = 0; i < names.length; i++) {
			// Only the first header of each name is kept, so at most one Set-Cookie is reported.
			result[i + 2] = response.getFirstHeader(names[i]) == null ? null : response.getFirstHeader(names[i]).getValue();
		}
		return result;
	}

	protected static String basic(String user, String password) {
		return "Basic " + AuthenticatorUtil.createEncodedBasicCredentials(user, password);
	}

	/**
	 * The user and two roles; with ?token the user's bearer token; with ?call[&closeable] that url through an authorizing
	 * client; with &current both for the thread's current user; with ?reauth a re-authentication back to this page, which
	 * then answers its confirmation_state.
	 */
	public static class Page extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
			// Parameters are tested in a fixed order, so token wins over call, call over reauth,
			// and reauth over confirmation_state.
			IJsaPrincipal principal = (IJsaPrincipal) req.getUserPrincipal();
			boolean current = req.getParameter("current") != null;
			try {
				BearerTokenProviderFactory tokens = new BearerTokenProviderFactory(getServletContext());
				if (req.getParameter("token") != null) {
					// With current, the provider is built for the thread's current user instead of
					// the request principal.
					resp.getWriter().print((current ? tokens.createBearerTokenProvider() : tokens.createBearerTokenProvider(principal)).getBearerToken());
				} else if (req.getParameter("call") != null) {
					// Picks the thread-bound client, the closeable factory, or the plain factory
					// for the request principal, and each wraps a default HttpClient.
					HttpClient authorizing = current ? new AuthorizingHttpClientFactory(getServletContext()).createAuthorizingHttpClient(HttpClients.createDefault())
							: req.getParameter("closeable") != null
							? new AuthorizingCloseableHttpClientFactory(getServletContext()).createAuthorizingHttpClient(principal, HttpClients.createDefault())
							: new AuthorizingHttpClientFactory(getServletContext()).createAuthorizingHttpClient(principal, HttpClients.createDefault());
					resp.getWriter().print(EntityUtils.toString(authorizing.execute(new HttpGet(req.getParameter("call"))).getEntity()));
				} else if (req.getParameter("reauth") != null) {
					// getRequestURL leaves out the query string, so the confirm callback returns
					// to the bare page URL plus a confirmation_state parameter.
					new JsaHelperBuilder(getServletContext()).build().requestIdentityConfirmation(req, resp,
							new AuthenticatorFactory.AuthenticatorConfigurationBuilder().jsaServiceName("jsa").build(), req.getRequestURL().toString());
				} else if (req.getParameter("confirmation_state") != null) {
					resp.getWriter().print("confirmed=" + new JsaHelperBuilder(getServletContext()).build().confirmIdentity(req));
				} else {
					resp.getWriter().print("user=" + req.getRemoteUser() + " admin=" + req.isUserInRole("admin") + " users=" + req.isUserInRole("user"));
				}
			} catch (AuthenticatorException e) {
				// Any AuthenticatorException becomes a 500 whose message is the error code.
				resp.sendError(500, e.getErrorCode());
			}
		}
	}

	/** The JSA service at /jsa, sign-out at /logout. */
	public static class Jsa extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
			try {
				IJsaHelper jsaHelper = new JsaHelperBuilder(getServletContext()).build();
				if (req.getServletPath().equals("/logout")) {
					// The third argument is null here, and SSOFilterTest shows sign-out then
					// redirecting to the server's logout with an id_token_hint.
					jsaHelper.signout(req, resp, null);
				} else {
					jsaHelper.service(req, resp);
				}
			} catch (AuthenticatorException e) {
				// The failure is wrapped because service may throw only IOException or
				// ServletException.
				throw new ServletException(e);
			}
		}
	}

	public static class Handler implements IAuthenticatorExceptionHandler {
		@Override
		public void handleAuthenticatorException(AuthenticatorException e, HttpServletRequest request, HttpServletResponse response) throws IOException {
			// The status is set before the body is written so it still takes effect.
			response.setStatus(503);
			response.getWriter().print("handled " + e.getErrorCode());
		}
	}
}
