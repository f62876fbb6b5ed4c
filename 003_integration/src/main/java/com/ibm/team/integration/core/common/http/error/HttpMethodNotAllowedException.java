/*
 * Represents an HTTP 405 Method Not Allowed reply as an HttpResponseException with the status
 * fixed at 405. Only the message and the optional cause vary.
 */
package com.ibm.team.integration.core.common.http.error;

import com.ibm.team.integration.core.common.nls.Messages;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class HttpMethodNotAllowedException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpMethodNotAllowedException() {
		// The no-argument form reads its text from the Messages bundle under a key built from
		// "http.error." and the class name.
		super(HttpStatus.SC_METHOD_NOT_ALLOWED, Messages.bundle.message("http.error.HttpMethodNotAllowedException").getServerString());
	}

	public HttpMethodNotAllowedException(String s) {
		super(HttpStatus.SC_METHOD_NOT_ALLOWED, s);
	}

	public HttpMethodNotAllowedException(String s, Throwable cause) {
		super(HttpStatus.SC_METHOD_NOT_ALLOWED, s);
		initCause(cause);
	}

}
