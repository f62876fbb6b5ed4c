/*
 * Represents an HTTP 401 Unauthorized reply as an HttpResponseException whose getStatusCode()
 * always returns 401. The message is supplied by the caller or taken as a localized default.
 */
package com.ibm.team.integration.core.common.http.error;

import com.ibm.team.integration.core.common.nls.Messages;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class HttpUnauthorizedException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpUnauthorizedException() {
		super(HttpStatus.SC_UNAUTHORIZED, Messages.bundle.message("http.error.HttpUnauthorizedException").getServerString());
	}

	public HttpUnauthorizedException(String s) {
		super(HttpStatus.SC_UNAUTHORIZED, s);
	}

	public HttpUnauthorizedException(String s, Throwable cause) {
		// The superclass has no cause parameter here, so initCause links the underlying failure
		// exactly once.
		super(HttpStatus.SC_UNAUTHORIZED, s);
		initCause(cause);
	}
}
