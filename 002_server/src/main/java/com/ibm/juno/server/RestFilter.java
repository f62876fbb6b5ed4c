package com.ibm.juno.server;

/**
 * Converts the POJO returned by a REST method before it is serialized.
 */
public interface RestFilter {

	/**
	 * @param resource The servlet handling the request.
	 * @param req The request.
	 * @param o The POJO returned by the method, or by the previous filter.
	 * @return The converted POJO.
	 */
	Object filter(RestServlet resource, RestRequest req, Object o);
}
