/*
 * Represents an HTTP 415 Unsupported Media Type reply as an HttpResponseException fixed at 415.
 * There is no cause-taking constructor, so initCause is the only way to chain one.
 */
package com.ibm.team.integration.core.common.http.error;

import com.ibm.team.integration.core.common.nls.Messages;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class HttpUnsupportedMediaTypeException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	public HttpUnsupportedMediaTypeException() {
		super(HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE, Messages.bundle.message("http.error.HttpUnsupportedMediaTypeException").getServerString());
	}

	public HttpUnsupportedMediaTypeException(String s) {
		super(HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE, s);
	}

}
