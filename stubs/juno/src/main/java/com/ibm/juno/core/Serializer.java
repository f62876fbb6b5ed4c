// Stand-in replacement of the outside library class com.ibm.juno.core.Serializer: base of the value serializers.
package com.ibm.juno.core;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes maps, collections, arrays, beans and plain values in one format.
 */
public abstract class Serializer {

	/**
	 * Writes a value.
	 * @param out Where to write.
	 * @param o The value.
	 * @param props Serializer properties of the call, or null.
	 */
	public abstract void serialize(Writer out, Object o, ObjectMap props) throws IOException, SerializeException;

	/**
	 * Writes a schema of the value's structure.
	 * @param out Where to write.
	 * @param o The value.
	 * @param props Serializer properties of the call, or null.
	 */
	public abstract void serializeSchema(Writer out, Object o, ObjectMap props) throws IOException, SerializeException;
}
