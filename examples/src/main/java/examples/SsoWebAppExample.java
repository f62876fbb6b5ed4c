package examples;

import com.ibm.juno.core.ini.ConfigFile;
import com.ibm.juno.microservice.oidc.OidcClientRegistrationService;
import com.ibm.juno.microservice.oidc.UserRegistry;
import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.IJsaHelper;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.auth.sdk.JsaHelperBuilder;
import com.ibm.team.integration.auth.sdk.service.SSOFilter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Example of a web application on the SSO SDK in embedded Jetty, at http://127.0.0.1:&lt;port&gt;/sso/: SSOFilter
 * protects a page that shows the signed-in user and roles; the JSA service (/sso/jsa, the sign-in callback) and
 * sign-out (/sso/logout) run on {@link IJsaHelper}. On start the application registers itself as an OIDC client at
 * the authorization server ({@link OidcClientRegistrationService}) and maps groups to roles with {@link UserRegistry}.
 * Start: {@code java -cp ... examples.SsoWebAppExample examples/sso-example.cfg} (section [SsoExample]: port,
 * auth_url, admin_user, admin_password; section [UserRegistry]), against a running authorization server.
 */
public class SsoWebAppExample {

	static final String CONTEXT = "/sso";

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: SsoWebAppExample configFile");
			System.exit(64);
		}
		ConfigFile cf = new ConfigFile(new File(args[0]));
		int port = cf.getInt("SsoExample/port");
		String authUrl = cf.getString("SsoExample/auth_url");
		String appUrl = "http://127.0.0.1:" + port + CONTEXT;

		// The client registration: sign-in callback appUrl/jsa; after sign-out the authorization server sends the user to the page.
		String[] client = new OidcClientRegistrationService().setupOidcClientRegistration(authUrl, cf.getString("SsoExample/admin_user"),
				cf.getString("SsoExample/admin_password"), null, null, "SSO example", appUrl, "sso-example", appUrl + "/");
		Map<String, String> clientParameters = new HashMap<String, String>();
		clientParameters.put("client_id", client[0]);
		clientParameters.put("client_secret", client[1]);
		clientParameters.put("auth_url", authUrl);
		Map<String, String[]> groupRoles = new UserRegistry(cf).getGroupRolesMapping();

		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath(CONTEXT);
		context.setAttribute("client_parameters", clientParameters);
		context.setAttribute("group_roles_mapping", groupRoles);
		context.setAttribute("disable_secure_cookies", Boolean.TRUE); // plain http on loopback
		FilterHolder sso = context.addFilter(SSOFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		sso.setInitParameter(SSOFilter.JSA_SERVICE, OidcClientRegistrationService.JSA_SERVICE_NAME);
		sso.setInitParameter(SSOFilter.PROTECTION, "[\"web\",\"basic\",\"bearer\",\"ltpa\"]");
		sso.setInitParameter(SSOFilter.PROTECTION_LPTA_TOKEN_NAMES, "[\"LtpaToken2\"]");
		context.addServlet(new ServletHolder(new JsaService(appUrl + "/")), "/" + OidcClientRegistrationService.JSA_SERVICE_NAME);
		context.addServlet(new ServletHolder(new JsaService(appUrl + "/")), "/logout");
		context.addServlet(new ServletHolder(new Page(groupRoles)), "/*");
		server.setHandler(context);
		server.start();
		System.out.println("SSO example at " + appUrl + "/ (client " + client[0] + ", registration " + client[2] + ")");
		server.join();
	}

	/** The protected page: the signed-in user, how the user signed in, and the roles of the group roles mapping the user has. */
	static class Page extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final Set<String> roles = new TreeSet<String>();

		Page(Map<String, String[]> groupRoles) {
			for (String[] r : groupRoles.values()) {
				roles.addAll(Arrays.asList(r));
			}
		}

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			IJsaPrincipal user = (IJsaPrincipal) req.getUserPrincipal();
			StringBuilder userRoles = new StringBuilder();
			for (String role : roles) {
				userRoles.append(req.isUserInRole(role) ? (userRoles.length() == 0 ? "" : ", ") + role : "");
			}
			resp.setContentType("text/html; charset=UTF-8");
			resp.getWriter().println("<!DOCTYPE html><html><head><title>SSO example</title></head><body>"
					+ "<p>User: <b id=\"user\">" + html(user.getUserId()) + "</b> (" + user.getUserAuthenticationType() + ")</p>"
					+ "<p>Roles: <span id=\"roles\">" + html(userRoles.toString()) + "</span></p>"
					+ "<p><a id=\"signout\" href=\"" + req.getContextPath() + "/logout\">Sign out</a></p></body></html>");
		}

		private static String html(String s) {
			return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
	}

	/** The JSA service (sign-in callback, crypto_js scripts) and, at /logout, sign-out, on the SDK's IJsaHelper. */
	static class JsaService extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final String postLogoutUri;
		private IJsaHelper jsaHelper;

		JsaService(String postLogoutUri) {
			this.postLogoutUri = postLogoutUri;
		}

		@Override
		public void init() throws ServletException {
			try {
				jsaHelper = new JsaHelperBuilder(getServletContext()).build();
			} catch (AuthenticatorException e) {
				throw new ServletException(e);
			}
		}

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
			if (req.getServletPath().equals("/logout")) {
				jsaHelper.signout(req, resp, postLogoutUri);
			} else {
				jsaHelper.service(req, resp);
			}
		}
	}
}
