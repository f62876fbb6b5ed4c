/*
 * Each entry point fetches the Authenticator registered for the servlet context and hands the
 * protocol work to it. service picks its branch by request parameter: a crypto_js parameter serves
 * a classpath script, confirm=true redirects to the location extractIdentityCode gives, and
 * anything else completes the auth code sign-in. requestIdentityConfirmation and confirmIdentity
 * work as a pair: the first sends the user back to the authorization server with the principal's
 * id_token, and the second checks the returned confirmation_state. Every AuthenticatorException
 * goes through handle.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorFactory;
import com.ibm.team.integration.auth.sdk.IAuthenticator.IAuthenticationConfiguration;
import com.ibm.team.integration.auth.sdk.IAuthenticatorExceptionHandler;
import com.ibm.team.integration.auth.sdk.IJsaHelper;
import com.ibm.team.integration.auth.sdk.ISigninAction;
import com.ibm.team.integration.auth.sdk.ISignoutAction;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The JSA service: serves the crypto_js scripts (from the org.webjars:cryptojs jar), completes the sign-in when the
 * authorization server returns with a code, starts a re-authentication and returns its code as confirmation_state, and
 * signs out.
 */
public final class JsaHelper implements IJsaHelper {

	/**
	 * Classpath prefix that a validated script name is appended to.
	 */
	private static final String CRYPTO_JS_RESOURCES = "META-INF/resources/webjars/cryptojs/3.1.2/";

	private final ServletContext servletContext;
	private final IAuthenticatorExceptionHandler exceptionHandler;
	private final ISignoutAction signoutAction;
	private final ISigninAction signinAction;
	/**
	 * Passed on to setIdentityFromAuthCodeFlow when a sign-in completes.
	 */
	private final long sessionLength;

	/**
	 * @param sessionLength The length of a session in seconds.
	 */
	public JsaHelper(ServletContext servletContext, IAuthenticatorExceptionHandler exceptionHandler, ISignoutAction signoutAction, ISigninAction signinAction, long sessionLength) {
		this.servletContext = servletContext;
		this.exceptionHandler = exceptionHandler;
		this.signoutAction = signoutAction;
		this.signinAction = signinAction;
		this.sessionLength = sessionLength;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Checked first so that script requests need no Authenticator and never reach the error
		// handler.
		String cryptoJs = request.getParameter("crypto_js");
		if (cryptoJs != null) {
			sendScript(cryptoJs, response);
			return;
		}
		try {
			Authenticator authenticator = authenticator();
			if ("true".equals(request.getParameter("confirm"))) {
				// A 303 makes the browser follow the Location with a GET.
				response.setStatus(HttpServletResponse.SC_SEE_OTHER);
				response.setHeader("Location", authenticator.extractIdentityCode(request, jsaServiceName(request)));
				return;
			}
			// The service name is the request's own path, so the authenticator can match it to the
			// redirect it registered.
			HttpServletRequest signedIn = authenticator.setIdentityFromAuthCodeFlow(request, response, jsaServiceName(request), signoutAction, sessionLength);
			if (signedIn == null) {
				// the user is no longer signed in at the authorization server
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			String redirectLocation = (String) signedIn.getAttribute(Authenticator.REDIRECT_URI_ATTRIBUTE_NAME);
			// Without a sign-in action or a stored redirect location, the reply is an empty 204.
			if (signinAction != null && redirectLocation != null) {
				signinAction.signInSuccessful(signedIn, response, redirectLocation);
			} else {
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			}
		} catch (AuthenticatorException e) {
			handle(e, request, response);
		}
	}

	@Override
	public void requestIdentityConfirmation(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration authConfig,
			String returnUri) throws IOException, ServletException {
		try {
			Authenticator authenticator = authenticator();
			// Elements 0 and 2 of the client parameters are passed to requestAuthorization.
			String[] clientParameters = authenticator.initializeParameters(false);
			// Requires a JsaPrincipal; any other principal makes the cast throw
			// ClassCastException, which is not an AuthenticatorException and so does not go
			// through handle.
			String idToken = ((JsaPrincipal) request.getUserPrincipal()).getIdToken();
			authenticator.requestAuthorization(request, response, authConfig, clientParameters[0], clientParameters[2], idToken, returnUri);
		} catch (AuthenticatorException e) {
			handle(e, request, response);
		}
	}

	@Override
	public boolean confirmIdentity(HttpServletRequest request) throws AuthenticatorException {
		Principal principal = request.getUserPrincipal();
		// With no principal, another principal type, or the setup user, the answer is false
		// without asking the authenticator.
		if (!(principal instanceof JsaPrincipal) || ((JsaPrincipal) principal).isSetupUser()) {
			return false;
		}
		return authenticator().confirmIdentity((JsaPrincipal) principal, request.getParameter("confirmation_state"));
	}

	@Override
	public void signout(HttpServletRequest request, HttpServletResponse response, String postLogoutUri) throws IOException, ServletException {
		try {
			Authenticator authenticator = authenticator();
			Principal principal = request.getUserPrincipal();
			// Local state is cleared before the principal is examined, so setup users and
			// anonymous requests are signed out locally too.
			authenticator.clearApplicationAuthenticationState(request, response);
			if (principal instanceof JsaPrincipal && !((JsaPrincipal) principal).isSetupUser()) {
				if (signoutAction != null) {
					signoutAction.signoutAction((JsaPrincipal) principal, request);
				}
				authenticator.initializeParameters(false);
				authenticator.setAuthServerSignoutRedirect((JsaPrincipal) principal, request, response, postLogoutUri);
			} else if (postLogoutUri != null) {
				response.setStatus(HttpServletResponse.SC_FOUND);
				response.setHeader("Location", postLogoutUri);
			}
		} catch (AuthenticatorException e) {
			handle(e, request, response);
		}
	}

	private Authenticator authenticator() throws AuthenticatorException {
		return (Authenticator) AuthenticatorFactory.getAuthenticator(servletContext);
	}

	/** The name of the JSA service is the path the request came to, as SSOFilter's jsa_service names it. */
	private static String jsaServiceName(HttpServletRequest request) {
		String path = request.getServletPath();
		if (path.isEmpty() && request.getPathInfo() != null) {
			path = request.getPathInfo();
		}
		return path.startsWith("/") ? path.substring(1) : path;
	}

	private static void sendScript(String name, HttpServletResponse response) throws IOException {
		// The name must be word characters and dashes, then optional slash-separated segments, and
		// must end in .js: "core.js" and "rollups/aes.js" pass, while "../x.js" fails at its first
		// dot. A rejected name is answered like a missing resource, with 404.
		InputStream in = name.matches("[\\w-]+(/[\\w.-]+)*\\.js") ? JsaHelper.class.getClassLoader().getResourceAsStream(CRYPTO_JS_RESOURCES + name) : null;
		if (in == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			response.setContentType("application/javascript; charset=UTF-8");
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				response.getOutputStream().write(buffer, 0, n);
			}
		} finally {
			// Only the resource stream is closed; the response stream is left to the container.
			in.close();
		}
	}

	private void handle(AuthenticatorException e, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// A configured handler replaces the default entirely; without one, the exception writes
		// its own error response.
		if (exceptionHandler != null) {
			exceptionHandler.handleAuthenticatorException(e, request, response);
		} else {
			e.serializeResponse(request, response);
		}
	}
}
