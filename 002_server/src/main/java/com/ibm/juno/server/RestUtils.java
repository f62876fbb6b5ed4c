package com.ibm.juno.server;

import org.eclipse.jetty.http.HttpStatus;

/**
 * REST utilities.
 */
public class RestUtils {

	/**
	 * @param status An HTTP status code.
	 * @return Its reason phrase, such as "OK" for 200.
	 */
	public static String getHttpResponseText(int status) {
		return HttpStatus.getMessage(status);
	}
}
