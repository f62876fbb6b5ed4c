package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.auth.sdk.internal.AuthenticatorHelper;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is intended to be used inside the IAuthenticator.
 * Its purpose is to provide already partially build error responses to
 * the calling code.
 */
public class AuthenticatorException extends Exception {

	// To send error responses
	final private static transient IAuthenticatorResponseWriter authenticatorResponseWriter = AuthenticatorUtil.getAuthenticatorResponseWriter();
	private final static transient ILog _logger = Log.getLogger(AuthenticatorException.class);
	private final static MessageBundle _messages = Messages.bundle;
	private static final long serialVersionUID = 7828576078433910923L;

	// This error code is sent with the error response
	final private String errorCode;
	// This status is sent with the error response
	final private int status;
	// The exception's message
	final private transient IMessage message;
	// The exception's developer message
	final private String devMessage;
	// The exception is a bearer problem
	private boolean bearer = false;

	/**
	 * Always uses status 500 and marks the exception as a bearer problem, so serializeResponse
	 * also sets the WWW-Authenticate header.
	 */
	public AuthenticatorException(String _errorCode, String _devmessage)
	{
		this(_messages.message("BearerException.errorMessage", _errorCode), _errorCode, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, _devmessage);
		// This is set only after the chained constructor has already logged, so that log entry is
		// written while bearer is still false.
		bearer = true;
	}

	/**
	 * Every construction logs immediately: a warning if _warn is true, otherwise an error that
	 * carries this exception.
	 */
	public AuthenticatorException(IMessage _message, String _errorCode, int _status, Throwable _cause, String _devMessage, boolean _warn)
	{
		super(_errorCode, _cause);
		message = _message;
		errorCode = _errorCode;
		devMessage = _devMessage;
		int minumumHttpStatusCodeNotEffectingOAuthFlow = 500;
		// Statuses below 500 are rejected before anything is logged, so an invalid status only
		// surfaces as an IllegalArgumentException. For example, 401 throws, while 500 and 502 are
		// accepted.
		if (_status >= minumumHttpStatusCodeNotEffectingOAuthFlow)
		{
			status = _status;
		}
		else
		{
			throw new IllegalArgumentException(String.format("An AuthenticatorException has to have a status of %d or higher, but was %d", minumumHttpStatusCodeNotEffectingOAuthFlow, _status));
		}

		// Let's store an error message if there is one available
		String developerMessage;
		// A null developer message falls back to a generic text built from the code and the
		// status.
		if (_devMessage != null)
		{
			developerMessage = String.format("status %s, code \"%s\": %s", _status, _errorCode, _devMessage);
		}
		else
		{
			developerMessage = String.format("An authenticator exception was thrown with error code \"%s\" and status %s", _errorCode, _status);
		}

		// Now let's log the problem
		if (_warn)
		{
			_logger.warn(_message, developerMessage);
		}
		else
		{
			_logger.error(_message, this, developerMessage);
		}
	}

	public AuthenticatorException(IMessage _message, String _errorCode, int _status, Throwable _cause, String _devMessage)
	{
		this(_message, _errorCode, _status, _cause, _devMessage, false); 
	}

	public AuthenticatorException(IMessage _message, String _errorCode, int _status, Throwable _cause)
	{
		this(_message, _errorCode, _status, _cause, null); 
	}

	public AuthenticatorException(IMessage _message, String _errorCode, int _status)
	{
		this(_message, _errorCode, _status, null, null); 
	}

	public AuthenticatorException(IMessage _message, String _errorCode, int _status, String _devMessage)
	{
		this(_message, _errorCode, _status, null, _devMessage); 
	}
	
	// Writes this exception as an error response
	public void serializeResponse(HttpServletRequest request, HttpServletResponse response)
	{
		// Only bearer exceptions get the challenge header; every exception goes through the same
		// sendError call below.
		if (bearer)
		{
			setWWWAuthenticateHeader(response);
		}

		authenticatorResponseWriter.sendError(request, response, message, status, errorCode);
	}

	public void setWWWAuthenticateHeader(HttpServletResponse response) 
	{
		AuthenticatorHelper.setWWWAuthenticateHeaders(response, getErrorCode(), getDevMessage(), null, null, false);
	}

	public String getErrorCode()
	{
		return errorCode;
	}
	
	public String getDevMessage()
	{
		return devMessage;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public boolean isBearerProblem()
	{
		return bearer;
	}
	
	public IMessage getIMessage()
	{
		return message;
	}	
}
