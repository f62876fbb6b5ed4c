/*
 * Represents an HTTP 410 Gone reply as an HttpResponseException fixed to status 410. The message
 * is supplied by the caller or taken from the Messages bundle.
 */
package com.ibm.team.integration.core.common.http.error;

import com.ibm.team.integration.core.common.nls.Messages;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class HttpGoneException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpGoneException() {
		super(HttpStatus.SC_GONE, Messages.bundle.message("http.error.HttpGoneException").getServerString());
	}

	public HttpGoneException(String s) {
		super(HttpStatus.SC_GONE, s);
	}

	public HttpGoneException(String s, Throwable cause) {
		// The cause must be chained after construction because the superclass call accepts only
		// status and text.
		super(HttpStatus.SC_GONE, s);
		initCause(cause);
	}

}
