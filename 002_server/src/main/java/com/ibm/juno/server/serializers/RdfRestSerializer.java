/*
 * Writes the response output as RDF/XML in this order: an XML declaration, an RDF root element,
 * the serialized output (given the request URL) inside it, then the closing root tag. A typed
 * field keeps the RdfXmlSerializer so that its namespace and formatting getters can be reached.
 */
package com.ibm.juno.server.serializers;

import com.ibm.juno.core.SerializeException;
import com.ibm.juno.core.rdfxml.RdfXmlSerializer;
import com.ibm.juno.core.xml.Namespace;
import com.ibm.juno.core.xml.XmlSerializerWriter;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestResponse;
import com.ibm.juno.server.RestSerializer;
import com.ibm.juno.server.RestServlet;

import java.io.IOException;

/**
 * Specialized serializer for RDF/XML.
 */
public class RdfRestSerializer extends RestSerializer {

	private RdfXmlSerializer serializer;

	/**
	 * Constructor.
	 */
	public RdfRestSerializer() {
		// The default, built on a clone of the shared default, adds namespace URIs to the root and
		// detects namespaces automatically.
		this(RdfXmlSerializer.DEFAULT.clone().setProperty("XmlSerializer.addNamespaceUrisToRoot", true).setProperty("XmlSerializer.autoDetectNamespaces", true));
	}

	/**
	 * Constructor.
	 * @param serializer The serializer associated with this REST serializer.
	 */
	public RdfRestSerializer(RdfXmlSerializer serializer) {
		super(serializer);
		this.serializer = serializer;
	}

	@Override /* RestSerializer */
	public void handle(RestServlet servlet, String accept, RestRequest req, RestResponse res) throws IOException, SerializeException {
		XmlSerializerWriter w = new XmlSerializerWriter(res.getNegotiatedWriter("text/xml"), serializer.isUseIndentation(), serializer.getQuoteChar());
		boolean en = serializer.isEnableNamespaces();
		Namespace rdfNs = serializer.getRdfNamespace(), dnsNs = serializer.getDefaultNamespace();
		// With namespaces disabled, every name and URI stays null, so the root tag is written
		// without a prefix and no xmlns attributes are added.
		String rdf = en ? rdfNs.getName() : null, rdfUri = en ? rdfNs.getUri() : null;
		String dns = en ? dnsNs.getName() : null, dnsUri = en ? dnsNs.getUri() : null;

		w.append("<?xml").attr("version", "1.0").attr("encoding", "UTF-8").appendln("?>");
		w.oTag(rdf, "RDF");
		// These declarations must come after oTag and before the closing > of the start tag.
		if (rdf != null) w.attr("xmlns", rdf, rdfUri);
		if (dns != null) w.attr("xmlns", dns, dnsUri);
		w.appendln(">");

		serializer.serialize(w, res.getOutput(), req.getRequestURL().toString(), res.getProperties());
		w.eTag(rdf, "RDF");
		w.flush();
		w.close();
	}
}
