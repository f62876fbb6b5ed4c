/*
 * Writes the response output with standard Java object serialization to the negotiated output
 * stream, labelled application/x-java-serialized-object.
 */
package com.ibm.juno.server.serializers;

import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestResponse;
import com.ibm.juno.server.RestSerializer;
import com.ibm.juno.server.RestServlet;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Specialized serialization for java serialized objects.
 */
public class JavaObjectRestSerializer extends RestSerializer {

	/**
	 * Constructor.
	 */
	public JavaObjectRestSerializer() {
		// No core serializer is passed, because handle writes the stream itself.
		super(null);
	}

	@Override /* RestSerializer */
	public void handle(RestServlet servlet, String accept, RestRequest req, RestResponse res) throws IOException {
		res.setContentType("application/x-java-serialized-object");
		ObjectOutputStream oos = new ObjectOutputStream(res.getNegotiatedOutputStream());
		oos.writeObject(res.getOutput());
		// Flushing and closing the object stream also closes the negotiated output stream beneath
		// it.
		oos.flush();
		oos.close();
	}
}
