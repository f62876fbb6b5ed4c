// Stand-in replacement of the outside library class com.ibm.juno.core.xml.XmlSerializer: XML and XML schemas of values.
package com.ibm.juno.core.xml;

import com.ibm.juno.core.BeanContext;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.SerializeException;
import com.ibm.juno.core.Serializer;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Writes values as XML elements (no declaration): a map or bean as {@code <object>} with one child element per
 * entry, named by the key ({@code <entry key="...">} when the key is no XML name), a collection or array as
 * {@code <array>} with {@code <item>} children, a plain value as text, null as an empty element.
 */
public class XmlSerializer extends Serializer implements Cloneable {

	/** The shared serializer: indenting, double quotes. */
	public static final XmlSerializer DEFAULT = new XmlSerializer();

	private static final Pattern NAME = Pattern.compile("[A-Za-z_][\\w.-]*");

	private final boolean useIndentation = true;
	private final char quoteChar = '"';
	private final BeanContext beanContext = BeanContext.DEFAULT;

	@Override /* Object */
	public XmlSerializer clone() {
		try {
			return (XmlSerializer)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return Whether elements go on indented lines.
	 */
	public boolean isUseIndentation() {
		return useIndentation;
	}

	/**
	 * @return The quote of attribute values.
	 */
	public char getQuoteChar() {
		return quoteChar;
	}

	@Override /* Serializer */
	public void serialize(Writer out, Object o, ObjectMap props) throws IOException, SerializeException {
		element(writer(out), rootName(o), null, o, 0);
	}

	/**
	 * Writes an XML schema of the elements {@link #serialize} writes for this value.
	 */
	@Override /* Serializer */
	public void serializeSchema(Writer out, Object o, ObjectMap props) throws IOException, SerializeException {
		XmlSerializerWriter w = writer(out);
		w.oTag("xs", "schema").attr("xmlns:xs", "http://www.w3.org/2001/XMLSchema").append(">").append(nl());
		decl(w, rootName(o), false, o, 1);
		w.eTag("xs", "schema");
	}

	private XmlSerializerWriter writer(Writer out) {
		return out instanceof XmlSerializerWriter ? (XmlSerializerWriter)out : new XmlSerializerWriter(out, useIndentation, quoteChar);
	}

	private String rootName(Object o) throws SerializeException {
		return asMap(o) != null ? "object" : asList(o) != null ? "array" : "value";
	}

	private void element(XmlSerializerWriter w, String name, String key, Object o, int depth) throws IOException, SerializeException {
		w.append(indent(depth)).oTag(null, name);
		if (key != null)
			w.attr("key", key);
		Map<?,?> m = asMap(o);
		List<Object> l = m == null ? asList(o) : null;
		if (o == null) {
			w.append("/>").append(nl());
		} else if (m == null && l == null) {
			w.append(">").append(escape(text(o), '\0')).eTag(null, name);
		} else {
			w.append(">").append(nl());
			if (m != null)
				for (Map.Entry<?,?> e : m.entrySet()) {
					String k = String.valueOf(e.getKey());
					boolean ok = NAME.matcher(k).matches();
					element(w, ok ? k : "entry", ok ? null : k, e.getValue(), depth + 1);
				}
			else
				for (Object x : l)
					element(w, "item", null, x, depth + 1);
			w.append(indent(depth)).eTag(null, name);
		}
	}

	private void decl(XmlSerializerWriter w, String name, boolean keyed, Object o, int depth) throws IOException, SerializeException {
		w.append(indent(depth)).oTag("xs", "element").attr("name", name);
		Map<?,?> m = asMap(o);
		List<Object> l = m == null ? asList(o) : null;
		if (keyed || o == null || (m == null && l == null)) {
			w.attr("type", keyed || o == null ? "xs:anyType" : "xs:" + xsType(o)).append("/>").append(nl());
			return;
		}
		w.append(">").append(nl()).append(indent(depth + 1)).append("<xs:complexType>").append(nl())
			.append(indent(depth + 2)).append("<xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\">").append(nl());
		// Each child name is declared once, after its first occurrence.
		Map<String,Object> children = new LinkedHashMap<String,Object>();
		if (m != null)
			for (Map.Entry<?,?> e : m.entrySet()) {
				String k = String.valueOf(e.getKey());
				String n = NAME.matcher(k).matches() ? k : "entry";
				if (!children.containsKey(n))
					children.put(n, e.getValue());
			}
		else
			for (Object x : l)
				if (x != null) {
					children.put("item", x);
					break;
				}
		if (l != null && children.isEmpty())
			children.put("item", null);
		for (Map.Entry<String,Object> e : children.entrySet())
			decl(w, e.getKey(), m != null && e.getKey().equals("entry") && !m.containsKey("entry"), e.getValue(), depth + 3);
		w.append(indent(depth + 2)).eTag("xs", "choice").append(indent(depth + 1)).eTag("xs", "complexType")
			.append(indent(depth)).eTag("xs", "element");
	}

	/** The value's entries if it is a map or a bean, else null. */
	protected Map<?,?> asMap(Object o) throws SerializeException {
		try {
			return beanContext.toMap(o);
		} catch (IllegalStateException e) {
			throw new SerializeException(e.getMessage(), e.getCause());
		}
	}

	/** The value's elements if it is a collection or an array, else null. */
	protected static List<Object> asList(Object o) {
		if (o instanceof Collection)
			return new ArrayList<Object>((Collection<?>)o);
		if (o == null || !o.getClass().isArray())
			return null;
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; i < Array.getLength(o); i++)
			l.add(Array.get(o, i));
		return l;
	}

	/** The name of a plain value's XML schema type: boolean, long, integer, double, decimal or string. */
	protected static String xsType(Object o) {
		if (o instanceof Boolean)
			return "boolean";
		if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte)
			return "long";
		if (o instanceof BigInteger)
			return "integer";
		if (o instanceof Double || o instanceof Float)
			return "double";
		return o instanceof Number ? "decimal" : "string";
	}

	/** The text of a plain value: an enum's name, else its string form. */
	protected static String text(Object o) {
		return o instanceof Enum ? ((Enum<?>)o).name() : o.toString();
	}

	/** The indentation of a nesting depth, empty when not indenting. */
	protected String indent(int depth) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; useIndentation && i < depth; i++)
			sb.append('\t');
		return sb.toString();
	}

	/** A line end when indenting, else an empty string. */
	protected String nl() {
		return useIndentation ? "\n" : "";
	}

	/** Escapes XML text, and the quote of an attribute value unless quote is 0; characters XML 1.0 cannot hold become U+FFFD. */
	protected static String escape(String s, char quote) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (quote != 0 && c == quote) sb.append(c == '"' ? "&quot;" : "&apos;");
			else if (quote != 0 && (c == '\n' || c == '\r' || c == '\t')) sb.append("&#").append((int)c).append(';');
			else if (c < 0x20 && c != '\n' && c != '\r' && c != '\t' || c == 0xFFFE || c == 0xFFFF) sb.append('\uFFFD');
			else sb.append(c);
		}
		return sb.toString();
	}
}
