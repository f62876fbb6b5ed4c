/*
 * Serializes the response output as JSON, or as its JSON schema when the Accept value contains
 * "schema". It writes to a writer negotiated for application/json, using the response's
 * properties.
 */
package com.ibm.juno.server.serializers;

import com.ibm.juno.core.SerializeException;
import com.ibm.juno.core.Serializer;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestResponse;
import com.ibm.juno.server.RestSerializer;
import com.ibm.juno.server.RestServlet;

import java.io.IOException;
import java.io.Writer;

/**
 * Specialized serializer for JSON.
 */
public class JsonRestSerializer extends RestSerializer {

	/**
	 * Constructor.
	 */
	public JsonRestSerializer() {
		// Works on a clone of the shared strict default serializer rather than on the shared
		// instance.
		super(JsonSerializer.DEFAULT_STRICT.clone());
	}

	/**
	 * Constructor.
	 * @param serializer The serializer associated with this REST serializer.
	 */
	public JsonRestSerializer(Serializer serializer) {
		super(serializer);
	}

	@Override /* RestSerializer */
	public void handle(RestServlet servlet, String accept, RestRequest req, RestResponse res) throws IOException, SerializeException {
		Writer w = res.getNegotiatedWriter("application/json");
		Object o = res.getOutput();
		// This is a plain substring test, so for example application/json+schema selects the
		// schema.
		if (accept.contains("schema"))
			serializer.serializeSchema(w, o, res.getProperties());
		else
			serializer.serialize(w, o, res.getProperties());
		w.flush();
		w.close();
	}
}
