/*
 * Represents an HTTP 409 Conflict reply as an HttpResponseException with that status fixed. The
 * message is either given by the caller or looked up as a localized default.
 */
package com.ibm.team.integration.core.common.http.error;

import com.ibm.team.integration.core.common.nls.Messages;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class HttpConflictException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpConflictException() {
		super(HttpStatus.SC_CONFLICT, Messages.bundle.message("http.error.HttpConflictException").getServerString());
	}

	public HttpConflictException(String s) {
		super(HttpStatus.SC_CONFLICT, s);
	}

	public HttpConflictException(String s, Throwable cause) {
		// The superclass constructor used here takes no cause, so initCause attaches it
		// afterwards. It may run only once per throwable.
		super(HttpStatus.SC_CONFLICT, s);
		initCause(cause);
	}
}
