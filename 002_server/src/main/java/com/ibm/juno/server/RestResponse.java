package com.ibm.juno.server;

import com.ibm.juno.core.ObjectMap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response of a {@link RestServlet}: holds the output of the REST method and the properties for its serializer.
 */
public class RestResponse extends HttpServletResponseWrapper {

	private Object output;
	private final ObjectMap properties = new ObjectMap();

	RestResponse(HttpServletResponse res) {
		super(res);
	}

	void setOutput(Object output) {
		this.output = output;
	}

	/**
	 * @return The output of the REST method, after the filters.
	 */
	public Object getOutput() {
		return output;
	}

	/**
	 * @return The resource's and the method's properties.
	 */
	public ObjectMap getProperties() {
		return properties;
	}

	/**
	 * @param contentType The media type written.
	 * @return A UTF-8 writer on the response body.
	 */
	public Writer getNegotiatedWriter(String contentType) throws IOException {
		setContentType(contentType);
		setCharacterEncoding("UTF-8");
		return getWriter();
	}

	/**
	 * @return The response body.
	 */
	public OutputStream getNegotiatedOutputStream() throws IOException {
		return getOutputStream();
	}
}
