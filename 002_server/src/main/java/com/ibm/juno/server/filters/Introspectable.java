/*
 * Invokes the method named by the InvokeMethod request parameter on the returned POJO, passing the
 * InvokeArgs parameter as its arguments, and returns that call's result in place of the POJO.
 */
package com.ibm.juno.server.filters;

import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.utils.PojoIntrospector;
import com.ibm.juno.server.RestException;
import com.ibm.juno.server.RestFilter;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestServlet;

import javax.servlet.http.HttpServletResponse;

/**
 * Allows POJO method invocations.
 */
public class Introspectable implements RestFilter {

	@Override
	public Object filter(RestServlet resource, RestRequest req, Object o) throws RestException {

		String method = req.getParameter("InvokeMethod");
		String args = req.getParameter("InvokeArgs");

		if (method == null)
			return o;

		PojoIntrospector pi = new PojoIntrospector(JsonParser.DEFAULT);
		try {
			return pi.invokeMethod(o, method, args);
		} catch (Exception e) {
			// Any failure during the call is reported as HTTP 500, with the method name and
			// arguments in the message.
			throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Error occurred trying to invoke method '%s' with args '%s'.", method, args);
		}

	}
}
