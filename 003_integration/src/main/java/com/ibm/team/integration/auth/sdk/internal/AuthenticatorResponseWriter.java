/*
 * Writes the HTTP responses an authenticator sends: a successful JSON body, or an error rendered
 * as JSON, HTML or plain text. Error output flows through three overloads of sendError. The
 * IMessage overload resolves the client strings for the request. The request overload picks the
 * content type from the Accept header and the charset from Accept-Charset. The response overload
 * checks its arguments and writes the body. The only shared state is the logger and a static set
 * of supported content types, filled once in a static initializer and read when the content type
 * is chosen.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.IAuthenticatorResponseWriter;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.core.common.http.ServletRequestUtil;
import com.ibm.team.integration.core.common.http.error.HttpNotAcceptableException;
import com.ibm.team.integration.core.common.json.IJSONSerializable;
import com.ibm.team.integration.core.common.json.JSONObject;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides methods to write authenticator responses.
 * <strong>DO NOT USE THIS CLASS DIRECTLY</strong>
 */
public final class AuthenticatorResponseWriter implements IAuthenticatorResponseWriter
{
	private final ILog          _logger   = Log.getLogger(AuthenticatorResponseWriter.class);

	private static final MessageBundle  _messages = Messages.bundle;
	/**
	 * Content types an error response can be given; the request-based sendError passes this set
	 * with "application/json" as the preferred default.
	 */
	private static final Set<String> _supportedContentTypes = new HashSet<String>();
	static
	{
		Collections.addAll( _supportedContentTypes, "application/json", "text/html", "text/plain" );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serializeJsonResponse (HttpServletResponse servletResponse, int status, IJSONSerializable responseBody)
		throws IOException
	{
		_logger.debug("Entering serializeResponse");

		// If there is no response object or the response has already been committed, then
		// there is nothing more to do in this method.
		if ((servletResponse == null) || (servletResponse.isCommitted()))
		{
			_logger.debug("The referenced response has already been committed");
			return;
		}

		// The status is set before the body is checked, so a null body throws after the status is
		// already on the response.
		servletResponse.setStatus( status );

		if (responseBody == null)
		{
			String message = "No responseBody has been specified";
			_logger.debug(message);
			throw new IllegalArgumentException(message);
		}
		
		_logger.debug("Status: %d; Response Body:\n%s", status, responseBody);

		String charset     = "UTF-8";
		String contentType = "application/json";
		servletResponse.setContentType( contentType );
		servletResponse.setCharacterEncoding( charset );

		// The writer encodes with the same charset that is declared on the response, so the bytes
		// match the Content-Type header.
		Writer writer = new OutputStreamWriter( servletResponse.getOutputStream(), charset );
		responseBody.serialize( writer, true );
	}

	@Override
	public void sendError(HttpServletRequest request, HttpServletResponse response, int status, String code, String message, String messageExplanation, String messageUserAction) {
		_logger.debug("Entering sendError");

		String contentType = null;
    	try
    	{
    		// Picks one of the supported types from the request's Accept header; when none is
    		// acceptable the helper throws, and the response uses plain text instead of failing.
    		contentType = ServletRequestUtil.getAcceptableContentType(request, _supportedContentTypes, "application/json");
    	}
    	catch (HttpNotAcceptableException e)
    	{
    		contentType = "text/plain";		// Default MIME type
    	}
    	
    	// The charset is UTF-8 unless the client's Accept-Charset omits UTF-8 and lists
    	// ISO-8859-1. Example: "iso-8859-1" is upper-cased to "ISO-8859-1", which has no UTF-8, so
    	// ISO-8859-1 is used; "utf-8, iso-8859-1" keeps UTF-8, and a missing header keeps UTF-8.
    	String charsets = request.getHeader("Accept-Charset");
    	String ISO8859  = "ISO-8859-1";
    	String charset  = "UTF-8";
    	if ((charsets != null) && !charsets.contains(charset))
    	{
    		// Upper-casing with a fixed English locale makes the match case-insensitive without
    		// locale-specific case rules.
    		charsets = charsets.toUpperCase(Locale.ENGLISH);
    		if ((!charsets.contains(charset)) && charsets.contains(ISO8859))
    			charset = ISO8859;
    	}
    	_logger.debug("contentType: \"%s\"; charset: \"%s\"; status: %d; code: \"%s\"; message: \"%s\"", contentType, charset, status, code, message);
		sendError( response, contentType, charset, status, code, message, messageExplanation, messageUserAction );
	}
	
	@Override
	public void sendError (HttpServletResponse response, String contentType, String charset, int status, String code, String message, String messageExplanation, String messageUserAction)
	{
		_logger.debug("Entering sendError");

		// Check arguments
		if ((code == null) || (code.trim().length() == 0))
		{
			// Arguments are checked before the committed check, so a blank code or message throws
			// even when nothing could be written.
			throw new IllegalStateException("code must not be null or empty");
		}
		if ((message == null) || (message.trim().length() == 0))
		{
			throw new IllegalStateException("message must not be null or empty");
		}

		// If there is no response object or the response has already been committed, then
		// there is nothing more to do in this method.
		if ((response == null) || (response.isCommitted()))
		{
			_logger.debug("sendError - response already committed");
			return;
		}

		// The content type is checked only once the response is known to be writable.
		if ((contentType == null) || (contentType.trim().length() == 0))
		{
			throw new IllegalArgumentException("contentType must not be null or empty");
		}
		if (charset == null)
			charset = "UTF-8";

		// Prepare the response ...
		response.setStatus( status );
		response.setContentType(contentType);
		response.setCharacterEncoding( charset );
		
		_logger.debug("contentType: \"%s\"; charset: \"%s\"; status: %d; code: \"%s\"; message: \"%s\"", contentType, charset, status, code, message);

		Writer writer;
		try
		{
			// OutputStreamWriter throws an IOException subclass for an unknown charset name as
			// well as for container errors; either way a fatal message is logged and the method
			// returns with status and headers already set.
			writer = new OutputStreamWriter( response.getOutputStream(), charset );
		}
		catch (IOException e)
		{
			_logger.fatal(_messages.message("SSOSDK.ContainerError"), e);
			return;
		}
		
		// Only an exact match on "application/json" builds the JSON object; any other type,
		// including one with parameters, goes to the text branch.
		if (contentType.equals("application/json"))
		{
			// Construct the JSON Object to be serialized as the response body
			JSONObject errorObj  = new JSONObject();
			errorObj.put( "error_code",    code    );
			errorObj.put( "error_message", message );
			// Optional fields are added only when present, so the object always has error_code and
			// error_message and at most four keys.
			if (messageExplanation != null)
				errorObj.put( "error_message_explanation", messageExplanation);
			if (messageUserAction != null)
				errorObj.put( "error_message_useraction", messageUserAction);
			_logger.debug("contentType: \"%s\"; charset: \"%s\"; status: %d; responseBody: \"%s\"", contentType, charset, status, errorObj);
	
			try
			{
				errorObj.serialize( writer, true );
			}
			catch (IOException e)
			{
				_logger.fatal(_messages.message("SSOSDK.ContainerError"), e);
				return;
			}
		}
		else
		{
			PrintWriter pw   = new PrintWriter(writer);
			// HTML output wraps the same key: value lines in a pre block and escapes all four
			// values first, because they are written into markup; plain text writes them
			// unescaped.
			boolean     html = contentType.equals("text/html");
			if (html)
			{
				pw.println("<html><body><pre>");
				// Escape the values so they cannot inject markup into the page
				code               = escapeHtml(code);
				message            = escapeHtml(message);
				messageExplanation = escapeHtml(messageExplanation);
				messageUserAction  = escapeHtml(messageUserAction);
			}

			pw.printf("%s: %s%n", "error_code",    code);
			pw.printf("%s: %s%n", "error_message", message);
			if (messageExplanation != null)
				pw.printf("%s: %s%n", "error_message_explanation", messageExplanation);
			if (messageUserAction != null)
				pw.printf("%s: %s%n", "error_message_useraction",  messageUserAction);

			if (html)
				pw.println("</pre></body></html>");
			// Flushing pushes the PrintWriter's output through the OutputStreamWriter's encoder to
			// the response stream; without it the text could stay buffered.
			pw.flush();
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
	public void sendError(HttpServletRequest request, HttpServletResponse response, IMessage message, int status, String errorCode)
    {
    	// Each client string is resolved against the request and then passed with the status and
    	// code to the overload that chooses content type and charset, which requires the code and
    	// message to be non-blank.
    	String clientMessage = message.getClientString(request);
    	String clientMessageExplanation = message.getClientStringExplanation(request);
    	String clientMessageUserAction = message.getClientStringUserAction(request);
    	this.sendError(request, response, status, errorCode, clientMessage, clientMessageExplanation, clientMessageUserAction);
    }

	/**
	 * Escape the HTML special characters of the given text; null stays null.
	 */
	private static String escapeHtml(String text)
	{
		// Null passes through so that an absent explanation or user action stays absent in the
		// output.
		if (text == null)
			return null;
		// Capacity starts at the input length and grows for each entity. Example: <a & 'b'>
		// becomes &lt;a &amp; &#39;b&#39;&gt;.
		StringBuilder sb = new StringBuilder(text.length());
		// Only the five characters below are replaced; every other char, including non-ASCII, is
		// copied unchanged.
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '&':  sb.append("&amp;");  break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&#39;");  break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}
}
