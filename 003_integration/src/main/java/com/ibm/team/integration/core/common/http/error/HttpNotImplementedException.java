/*
 * Represents an HTTP 501 Not Implemented reply as an HttpResponseException fixed at 501. No
 * constructor accepts a cause, so a caller wanting one must call initCause on the new instance.
 */
package com.ibm.team.integration.core.common.http.error;

import com.ibm.team.integration.core.common.nls.Messages;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class HttpNotImplementedException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpNotImplementedException() {
		super(HttpStatus.SC_NOT_IMPLEMENTED, Messages.bundle.message("http.error.HttpNotImplementedException").getServerString());
	}

	public HttpNotImplementedException(String s) {
		super(HttpStatus.SC_NOT_IMPLEMENTED, s);
	}

}
