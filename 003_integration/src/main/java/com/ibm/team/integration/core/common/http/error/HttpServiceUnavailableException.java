/*
 * Represents an HTTP 503 Service Unavailable reply as an HttpResponseException fixed at status
 * 503. The message is caller-supplied or a localized default from the Messages bundle.
 */
package com.ibm.team.integration.core.common.http.error;

import com.ibm.team.integration.core.common.nls.Messages;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class HttpServiceUnavailableException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpServiceUnavailableException() {
		super(HttpStatus.SC_SERVICE_UNAVAILABLE, Messages.bundle.message("http.error.HttpServiceUnavailableException").getServerString());
	}

	public HttpServiceUnavailableException(String s) {
		super(HttpStatus.SC_SERVICE_UNAVAILABLE, s);
	}

}
