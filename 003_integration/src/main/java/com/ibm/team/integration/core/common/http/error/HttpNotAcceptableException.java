/*
 * Represents an HTTP 406 Not Acceptable reply as an HttpResponseException that always carries
 * status 406. The message is caller-supplied or a localized default.
 */
package com.ibm.team.integration.core.common.http.error;

import com.ibm.team.integration.core.common.nls.Messages;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class HttpNotAcceptableException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpNotAcceptableException() {
		super(HttpStatus.SC_NOT_ACCEPTABLE, Messages.bundle.message("http.error.HttpNotAcceptableException").getServerString());
	}

	public HttpNotAcceptableException(String s) {
		super(HttpStatus.SC_NOT_ACCEPTABLE, s);
	}

	public HttpNotAcceptableException(String s, Throwable cause) {
		// Chaining the cause through initCause keeps the original failure in the stack trace, even
		// though the superclass constructor cannot take it.
		super(HttpStatus.SC_NOT_ACCEPTABLE, s);
		initCause(cause);
	}
}
