package com.ibm.juno.server;

import com.ibm.juno.core.SerializeException;
import com.ibm.juno.core.Serializer;

import java.io.IOException;

/**
 * Writes the output of a REST method to the response in one media type.
 */
public abstract class RestSerializer {

	/** The serializer doing the work, or null. */
	protected Serializer serializer;

	/**
	 * Constructor.
	 * @param serializer The serializer associated with this REST serializer, or null.
	 */
	protected RestSerializer(Serializer serializer) {
		this.serializer = serializer;
	}

	/**
	 * Writes {@link RestResponse#getOutput()} to the response.
	 * @param servlet The servlet handling the request.
	 * @param accept The media type matched from the Accept header.
	 * @param req The request.
	 * @param res The response.
	 */
	public abstract void handle(RestServlet servlet, String accept, RestRequest req, RestResponse res) throws IOException, SerializeException;
}
