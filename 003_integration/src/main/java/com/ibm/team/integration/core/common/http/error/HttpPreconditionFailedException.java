/*
 * Represents an HTTP 412 Precondition Failed reply as an HttpResponseException with status 412. No
 * constructor takes a cause, so one can only be chained afterwards with initCause.
 */
package com.ibm.team.integration.core.common.http.error;

import com.ibm.team.integration.core.common.nls.Messages;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class HttpPreconditionFailedException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpPreconditionFailedException() {
		super(HttpStatus.SC_PRECONDITION_FAILED, Messages.bundle.message("http.error.HttpPreconditionFailedException").getServerString());
	}

	public HttpPreconditionFailedException(String s) {
		super(HttpStatus.SC_PRECONDITION_FAILED, s);
	}

}
