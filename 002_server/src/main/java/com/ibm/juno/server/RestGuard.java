package com.ibm.juno.server;

/**
 * Decides whether a request may reach a REST method; a refused request is answered with 403.
 */
public interface RestGuard {

	/**
	 * @param req The request.
	 * @return true if the request is allowed.
	 */
	boolean isRequestAllowed(RestRequest req);
}
