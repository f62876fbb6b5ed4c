// Stand-in replacement of the outside library class com.ibm.juno.core.json.JsonParser: (lax) JSON read through json-smart.
package com.ibm.juno.core.json;

import com.ibm.juno.core.BeanContext;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.parser.ParseException;

import net.minidev.json.JSONValue;
import net.minidev.json.parser.JSONParser;

/**
 * Reads JSON, also lax JSON (single-quoted or unquoted strings and keys, trailing commas), into a wanted type:
 * maps (nested objects become {@link ObjectMap}s held by their parent), collections, arrays, beans (through their
 * setters; unknown properties are skipped) and plain values.
 */
public class JsonParser {

	/** The shared parser. */
	public static final JsonParser DEFAULT = new JsonParser();

	/** json-smart's permissive mode, without trailing data. */
	private static final int MODE = JSONParser.MODE_PERMISSIVE & ~JSONParser.ACCEPT_TAILLING_DATA & ~JSONParser.REJECT_127_CHAR;

	/**
	 * @param in The JSON text, or null.
	 * @param type The wanted type.
	 * @return The value, or null for null input.
	 * @throws ParseException If the text is not JSON or does not fit the type.
	 */
	public <T> T parse(String in, Class<T> type) throws ParseException {
		if (in == null)
			return null;
		Object raw;
		// Ordered maps keep the keys in document order.
		try {
			// A json-smart parser holds state, so each call gets its own.
			raw = new JSONParser(MODE).parse(in, JSONValue.defaultReader.DEFAULT_ORDERED);
		} catch (net.minidev.json.parser.ParseException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), e);
		}
		@SuppressWarnings("unchecked")
		T t = (T)BeanContext.DEFAULT.convert(raw, type);
		return t;
	}
}
