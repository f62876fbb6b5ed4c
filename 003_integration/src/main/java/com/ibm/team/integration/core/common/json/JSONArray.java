package com.ibm.team.integration.core.common.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import net.minidev.json.JSONValue;

/**
 * A JSON array: a plain (raw) ArrayList whose elements follow the types of {@link JSONObject}.
 */
@SuppressWarnings("rawtypes")
public class JSONArray extends java.util.ArrayList implements IJSONSerializable {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
		super();
	}

	/**
	 * Parses a JSON array. Any malformed input, or JSON that is not an array, gives an IOException.
	 */
	public static JSONArray parse(Reader r) throws IOException {
		Object value = JSONObject.parseValue(r);
		if (!(value instanceof JSONArray)) {
			throw new IOException("The JSON text is not an array");
		}
		return (JSONArray) value;
	}

	@Override
	public void serialize(Writer w, boolean verbose) throws IOException {
		JSONValue.writeJSONString(this, w);
		w.flush();
	}

	@Override
	public String toString() {
		return JSONValue.toJSONString(this);
	}
}
