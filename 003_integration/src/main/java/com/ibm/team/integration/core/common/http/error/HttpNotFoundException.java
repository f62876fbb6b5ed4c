/*
 * Represents an HTTP 404 Not Found reply as an HttpResponseException with status 404 fixed. The
 * message is given by the caller or looked up from the Messages bundle.
 */
package com.ibm.team.integration.core.common.http.error;

import com.ibm.team.integration.core.common.nls.Messages;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class HttpNotFoundException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpNotFoundException() {
		// The default text is resolved when the exception is constructed, from the key
		// "http.error.HttpNotFoundException".
		super(HttpStatus.SC_NOT_FOUND, Messages.bundle.message("http.error.HttpNotFoundException").getServerString());
	}

	public HttpNotFoundException(String s) {
		super(HttpStatus.SC_NOT_FOUND, s);
	}

	public HttpNotFoundException(String s, Throwable cause) {
		super(HttpStatus.SC_NOT_FOUND, s);
		initCause(cause);
	}
}
