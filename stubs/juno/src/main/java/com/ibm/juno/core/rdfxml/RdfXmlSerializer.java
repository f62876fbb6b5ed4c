// Stand-in replacement of the outside library class com.ibm.juno.core.rdfxml.RdfXmlSerializer: RDF/XML of values.
package com.ibm.juno.core.rdfxml;

import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.SerializeException;
import com.ibm.juno.core.xml.Namespace;
import com.ibm.juno.core.xml.XmlSerializer;
import com.ibm.juno.core.xml.XmlSerializerWriter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Writes a value as the content of an {@code rdf:RDF} element: one {@code rdf:Description} about the given URI whose
 * properties (in the default namespace) are the entries of a map or bean. Nested maps are blank nodes
 * ({@code rdf:parseType="Resource"}), collections and arrays are {@code rdf:Seq}s, null is {@code rdf:nil}, numbers
 * and booleans carry their XML schema datatype. A key that is no XML name becomes an {@code entry} node with
 * {@code key} and {@code value} properties. A collection at the top is the property {@code items}, a plain value
 * the property {@code value}.
 */
public class RdfXmlSerializer extends XmlSerializer {

	/** The shared serializer: namespaces enabled, indenting, double quotes. */
	public static final RdfXmlSerializer DEFAULT = new RdfXmlSerializer();

	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][\\w.-]*");

	private final Namespace rdfNamespace = new Namespace("rdf", RDF);
	private final Namespace defaultNamespace = new Namespace("j", "urn:pojo:");

	@Override /* XmlSerializer */
	public RdfXmlSerializer clone() {
		return (RdfXmlSerializer)super.clone();
	}

	/**
	 * Sets a property of this serializer: "XmlSerializer.addNamespaceUrisToRoot" and
	 * "XmlSerializer.autoDetectNamespaces" are accepted and change nothing: the only namespaces written are the RDF
	 * and the default namespace, which the caller declares on the root.
	 * @param name The property name.
	 * @param value The value.
	 * @return This serializer.
	 * @throws IllegalArgumentException For another property.
	 */
	public RdfXmlSerializer setProperty(String name, Object value) {
		if (!name.equals("XmlSerializer.addNamespaceUrisToRoot") && !name.equals("XmlSerializer.autoDetectNamespaces"))
			throw new IllegalArgumentException("Unknown property: " + name);
		return this;
	}

	/**
	 * @return true: names carry the namespace prefixes.
	 */
	public boolean isEnableNamespaces() {
		return true;
	}

	/**
	 * @return The RDF namespace (prefix "rdf").
	 */
	public Namespace getRdfNamespace() {
		return rdfNamespace;
	}

	/**
	 * @return The namespace of the properties (prefix "j").
	 */
	public Namespace getDefaultNamespace() {
		return defaultNamespace;
	}

	/**
	 * Writes the inside of {@code rdf:RDF} for a value.
	 * @param w Where to write.
	 * @param o The value.
	 * @param uri The URI the description is about, or null for a blank node.
	 * @param props Serializer properties of the call, or null.
	 */
	public void serialize(XmlSerializerWriter w, Object o, String uri, ObjectMap props) throws IOException, SerializeException {
		String rdf = rdfNamespace.getName(), j = defaultNamespace.getName();
		w.append(indent(1)).oTag(rdf, "Description");
		if (uri != null)
			w.attr(rdf, "about", uri);
		w.append(">").append(nl());
		Map<?,?> m = asMap(o);
		if (m != null)
			properties(w, m, 2);
		else
			node(w, j, asList(o) != null ? "items" : "value", o, 2);
		w.append(indent(1)).eTag(rdf, "Description");
	}

	private void properties(XmlSerializerWriter w, Map<?,?> m, int depth) throws IOException, SerializeException {
		String j = defaultNamespace.getName();
		for (Map.Entry<?,?> e : m.entrySet()) {
			String k = String.valueOf(e.getKey());
			if (NAME.matcher(k).matches())
				node(w, j, k, e.getValue(), depth);
			else
				node(w, j, "entry", new ObjectMap().append("key", k).append("value", e.getValue()), depth);
		}
	}

	private void node(XmlSerializerWriter w, String ns, String name, Object o, int depth) throws IOException, SerializeException {
		String rdf = rdfNamespace.getName();
		w.append(indent(depth)).oTag(ns, name);
		Map<?,?> m = asMap(o);
		List<Object> l = m == null ? asList(o) : null;
		if (o == null) {
			w.attr(rdf, "resource", RDF + "nil").append("/>").append(nl());
		} else if (m != null) {
			w.attr(rdf, "parseType", "Resource").append(">").append(nl());
			properties(w, m, depth + 1);
			w.append(indent(depth)).eTag(ns, name);
		} else if (l != null) {
			w.append(">").append(nl()).append(indent(depth + 1)).oTag(rdf, "Seq").append(">").append(nl());
			for (Object x : l)
				node(w, rdf, "li", x, depth + 2);
			w.append(indent(depth + 1)).eTag(rdf, "Seq").append(indent(depth)).eTag(ns, name);
		} else {
			String t = xsType(o);
			if (!t.equals("string"))
				w.attr(rdf, "datatype", "http://www.w3.org/2001/XMLSchema#" + t);
			w.append(">").append(escape(text(o), '\0')).eTag(ns, name);
		}
	}
}
