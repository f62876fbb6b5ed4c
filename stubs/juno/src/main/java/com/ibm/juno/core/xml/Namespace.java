// Stand-in replacement of the outside library class com.ibm.juno.core.xml.Namespace: an XML namespace prefix and URI.
package com.ibm.juno.core.xml;

/**
 * An XML namespace: its prefix and its URI.
 */
public class Namespace {

	private final String name, uri;

	/**
	 * @param name The prefix.
	 * @param uri The URI.
	 */
	public Namespace(String name, String uri) {
		this.name = name;
		this.uri = uri;
	}

	/**
	 * @return The prefix.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The URI.
	 */
	public String getUri() {
		return uri;
	}
}
