package com.ibm.juno.server;

import com.ibm.juno.core.JsonMap;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request handled by a {@link RestServlet}.
 */
public class RestRequest extends HttpServletRequestWrapper {

	private String remainder;
	private JsonMap params;

	RestRequest(HttpServletRequest req) {
		super(req);
	}

	void setRemainder(String remainder) {
		this.remainder = remainder;
	}

	/**
	 * @return The part of the path matched by the trailing "/*" of the method's path, or null if there is none.
	 */
	public String getRemainder() {
		return remainder;
	}

	/**
	 * @return The request parameters; a parameter given more than once has a List of its values.
	 */
	public JsonMap getParams() {
		if (params == null) {
			params = new JsonMap();
			for (Map.Entry<String,String[]> e : getParameterMap().entrySet()) {
				String[] v = e.getValue();
				params.put(e.getKey(), v.length == 1 ? v[0] : Arrays.asList(v));
			}
		}
		return params;
	}
}
