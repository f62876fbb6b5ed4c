/*
 * Writes an XML declaration, then the response output as XML, or as its schema when the Accept
 * value contains "schema". Everything goes to a writer negotiated for text/xml.
 */
package com.ibm.juno.server.serializers;

import com.ibm.juno.core.SerializeException;
import com.ibm.juno.core.xml.XmlSerializer;
import com.ibm.juno.core.xml.XmlSerializerWriter;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestResponse;
import com.ibm.juno.server.RestSerializer;
import com.ibm.juno.server.RestServlet;

import java.io.IOException;

/**
 * Specialized serializer for XML.
 */
public class XmlRestSerializer extends RestSerializer {

	private XmlSerializer serializer;

	/**
	 * Constructor.
	 */
	public XmlRestSerializer() {
		// Uses a clone of the shared default serializer.
		this(XmlSerializer.DEFAULT.clone());
	}

	/**
	 * Constructor.
	 * @param serializer The serializer associated with this REST serializer.
	 */
	public XmlRestSerializer(XmlSerializer serializer) {
		super(serializer);
		this.serializer = serializer;
	}

	@Override /* RestSerializer */
	public void handle(RestServlet servlet, String accept, RestRequest req, RestResponse res) throws IOException, SerializeException {
		// The writer takes the serializer's indentation and quote settings before anything is
		// written to it.
		XmlSerializerWriter w = new XmlSerializerWriter(res.getNegotiatedWriter("text/xml"), serializer.isUseIndentation(), serializer.getQuoteChar());
		w.append("<?xml").attr("version", "1.0").attr("encoding", "UTF-8").appendln("?>");
		// This is a plain substring test, so an Accept of text/xml+schema selects the schema.
		if (accept.contains("schema"))
			serializer.serializeSchema(w, res.getOutput(), res.getProperties());
		else
			serializer.serialize(w, res.getOutput(), res.getProperties());
		w.flush();
		w.close();
	}
}
