// Stand-in replacement of the outside library class com.ibm.juno.core.xml.XmlSerializerWriter: a writer of XML markup.
package com.ibm.juno.core.xml;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer of XML markup on top of another writer: tags, escaped attributes, and line ends when indenting.
 */
public class XmlSerializerWriter extends Writer {

	private final Writer out;
	private final boolean useIndentation;
	private final char quoteChar;

	/**
	 * @param out The writer written to.
	 * @param useIndentation Whether elements go on indented lines.
	 * @param quoteChar The quote of attribute values.
	 */
	public XmlSerializerWriter(Writer out, boolean useIndentation, char quoteChar) {
		this.out = out;
		this.useIndentation = useIndentation;
		this.quoteChar = quoteChar;
	}

	@Override /* Writer */
	public XmlSerializerWriter append(CharSequence s) throws IOException {
		out.append(s);
		return this;
	}

	/** Writes the text as is, then a line end. */
	public XmlSerializerWriter appendln(String s) throws IOException {
		out.append(s).append('\n');
		return this;
	}

	/** Writes {@code  name="value"}; the value is escaped. */
	public XmlSerializerWriter attr(String name, Object value) throws IOException {
		return attr(null, name, value);
	}

	/** Writes {@code  ns:name="value"} (ns may be null); the value is escaped. */
	public XmlSerializerWriter attr(String ns, String name, Object value) throws IOException {
		out.append(' ').append(qname(ns, name)).append('=').append(quoteChar)
			.append(XmlSerializer.escape(String.valueOf(value), quoteChar)).append(quoteChar);
		return this;
	}

	/** Writes {@code <ns:name} (ns may be null), without the closing {@code >}. */
	public XmlSerializerWriter oTag(String ns, String name) throws IOException {
		out.append('<').append(qname(ns, name));
		return this;
	}

	/** Writes {@code </ns:name>} (ns may be null), then a line end when indenting. */
	public XmlSerializerWriter eTag(String ns, String name) throws IOException {
		out.append("</").append(qname(ns, name)).append('>');
		if (useIndentation)
			out.append('\n');
		return this;
	}

	private static String qname(String ns, String name) {
		return ns == null ? name : ns + ':' + name;
	}

	@Override /* Writer */
	public void write(char[] cbuf, int off, int len) throws IOException {
		out.write(cbuf, off, len);
	}

	@Override /* Writer */
	public void flush() throws IOException {
		out.flush();
	}

	@Override /* Writer */
	public void close() throws IOException {
		out.close();
	}
}
