/*
 * Represents an HTTP 403 Forbidden reply as an HttpResponseException whose status code is always
 * 403. Handlers can catch the type or check getStatusCode().
 */
package com.ibm.team.integration.core.common.http.error;

import com.ibm.team.integration.core.common.nls.Messages;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class HttpForbiddenException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpForbiddenException() {
		super(HttpStatus.SC_FORBIDDEN, Messages.bundle.message("http.error.HttpForbiddenException").getServerString());
	}

	public HttpForbiddenException(String s) {
		super(HttpStatus.SC_FORBIDDEN, s);
	}

	public HttpForbiddenException(String s, Throwable cause) {
		// The cause is not passed to the superclass, so it is set here with initCause. A second
		// initCause on the same instance would fail.
		super(HttpStatus.SC_FORBIDDEN, s);
		initCause(cause);
	}
}
