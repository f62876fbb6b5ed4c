package com.ibm.team.integration.core.common.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONValue;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

/**
 * A JSON object: a plain (raw) HashMap whose values are String, Long, Double, Boolean, JSONObject,
 * JSONArray or null. Parsing and writing are handed on to json-smart.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class JSONObject extends java.util.HashMap implements IJSONSerializable {

	private static final long serialVersionUID = 1L;

	public JSONObject() {
		super();
	}

	/**
	 * Parses a JSON object. Any malformed input, or JSON that is not an object, gives an IOException.
	 */
	public static JSONObject parse(Reader r) throws IOException {
		Object value = parseValue(r);
		if (!(value instanceof JSONObject)) {
			throw new IOException("The JSON text is not an object");
		}
		return (JSONObject) value;
	}

	public void serialize(Writer w) throws IOException {
		serialize(w, false);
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

	/**
	 * Parses any JSON value with a strict parser and converts its containers and numbers to the
	 * types of this package.
	 */
	static Object parseValue(Reader r) throws IOException {
		if (r == null) {
			throw new IOException("No JSON input");
		}
		try {
			Object parsed = new JSONParser(JSONParser.MODE_RFC4627 | JSONParser.LIMIT_JSON_DEPTH).parse(r);
			if (parsed == null) {
				throw new IOException("The JSON input is empty or null");
			}
			return convert(parsed);
		} catch (ParseException e) {
			throw new IOException("Malformed JSON: " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new IOException("Malformed JSON: " + e.getMessage(), e);
		}
	}

	private static Object convert(Object value) {
		if (value instanceof Map) {
			JSONObject result = new JSONObject();
			for (Object o : ((Map) value).entrySet()) {
				Map.Entry e = (Map.Entry) o;
				result.put(e.getKey(), convert(e.getValue()));
			}
			return result;
		}
		if (value instanceof List) {
			JSONArray result = new JSONArray();
			for (Object o : (List) value) {
				result.add(convert(o));
			}
			return result;
		}
		if (value instanceof Integer) {
			return Long.valueOf(((Number) value).longValue());
		}
		if (value instanceof BigDecimal) {
			return Double.valueOf(((Number) value).doubleValue());
		}
		if (value instanceof BigInteger && ((BigInteger) value).bitLength() < 64) {
			return Long.valueOf(((BigInteger) value).longValue());
		}
		return value;
	}
}
