package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.auth.sdk.internal.JsaHelper;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builder class to build a {@link IJsaHelper} instance. This allows 
 * customisation of how errors or invalid login tokens are handled and
 * also how log in/out occurs.
 */
public final class JsaHelperBuilder {

	private static final MessageBundle _messages = Messages.bundle;
	private static final ILog _logger = Log.getLogger(JsaHelperBuilder.class);

	/**
	 * The exception handler and the signout action stay null unless set; build passes them to
	 * JsaHelper as they are.
	 */
	private IAuthenticatorExceptionHandler authenticatorExceptionHandler = null;
	private ISignoutAction signoutAction = null;
	private ISigninAction signinAction = null;
	/**
	 * Seconds, not milliseconds: 2 * 60 * 60 = 7200.
	 */
	private long sessionLength = (2 * 60 * 60); // 2 hours (3600sec * 2)
	private final ServletContext sc;
	
	/**
	 * Constructor for a {@link JsaHelperBuilder}. The default sign in action
	 * redirects the user-agent to the redirect location with a 303 response.
	 * @param _sc The servlet context.
	 */
	public JsaHelperBuilder(ServletContext _sc) {
		sc = _sc;
		// Default sign-in action. Calling setSigninAction replaces it, and passing null leaves no
		// sign-in action at all.
		this.signinAction = new ISigninAction() {
			
			
			@Override
			public void signInSuccessful(HttpServletRequest request, HttpServletResponse response, String redirectLocation) {
				_logger.debug(new StringBuilder().append("Redirecting user-agent to ").append(redirectLocation).toString());
				
				// 303 See Other makes the user-agent follow the Location with a GET.
				response.setStatus(HttpServletResponse.SC_SEE_OTHER);
				response.setHeader("Location", redirectLocation);
				try {
					// Flushing commits the status and header, so nothing written to the response
					// afterwards can change them.
					response.flushBuffer();
				} catch (IOException e) {
					IMessage msg =  _messages.message("SSOSDK.ContainerError");
					_logger.fatal(msg, e);
				}
				
			}
		};
	} 
	
	/**
	 * Sets a custom {@link IAuthenticatorExceptionHandler} that will be used to obtain an error message to respond to client with.
	 * @param _authenticatorExceptionHandler An implementation of the {@link IAuthenticatorExceptionHandler} interface.
	 * @return The calling instance of the {@link JsaHelperBuilder}.
	 */
	public JsaHelperBuilder setAuthenticatorExceptionHandler(IAuthenticatorExceptionHandler _authenticatorExceptionHandler) {
		// Null is accepted and stored as is.
		authenticatorExceptionHandler = _authenticatorExceptionHandler;
		return this;
	}
	
	/**
	 * Sets a custom {@link ISignoutAction} that will be used to respond to client signout requests.
	 * @param _signoutAction An implementation of the {@link ISignoutAction} interface.
	 * @return The calling instance of the {@link JsaHelperBuilder}.
	 */
	public JsaHelperBuilder setSignoutAction(ISignoutAction _signoutAction) {
		signoutAction = _signoutAction;
		return this;
	}
	
	/**
	 * The session length measured in seconds. Default is 7200 seconds (2 hours).
	 * @param _sessionLength The desired session length in seconds.
	 * @return The calling instance of the {@link JsaHelperBuilder}.
	 */
	public JsaHelperBuilder setSessionLength(long _sessionLength) {
		// Not validated: zero or negative values reach JsaHelper unchanged.
		sessionLength = _sessionLength;
		return this;
	}
	
	/**
	 * Sets a custom {@link ISigninAction} implementation used to respond to a successful sign in.
	 * @param _signinAction An implementation of {@link ISigninAction}
	 * @return The calling instance of the {@link JsaHelperBuilder}.
	 */
	public JsaHelperBuilder setSigninAction(ISigninAction _signinAction) {
		signinAction = _signinAction;
		return this;
	}
	
	/**
	 * Builds and returns a fully configured instance of the {@link IJsaHelper}.
	 * @return A {@link IJsaHelper} instance, as configured by this builder.
	 * @throws AuthenticatorException if an error occurred.
	 */
	public IJsaHelper build() throws AuthenticatorException {
		// Each call creates a new JsaHelper from the current settings, so one builder can produce
		// several helpers with different settings.
		return new JsaHelper(sc, authenticatorExceptionHandler, signoutAction, signinAction, sessionLength);
	}
}
