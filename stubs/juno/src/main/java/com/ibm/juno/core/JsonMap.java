// Stand-in replacement of the outside library class com.ibm.juno.core.JsonMap: a map of request values with typed getters.
package com.ibm.juno.core;

import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.parser.ParseException;

import java.util.LinkedHashMap;

/**
 * An ordered map of values (such as request parameters) with converting getters.
 */
public class JsonMap extends LinkedHashMap<String,Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param keys The keys to look for.
	 * @return The first non-null value among the keys, or null.
	 */
	public Object find(String... keys) {
		for (String k : keys) {
			Object o = get(k);
			if (o != null)
				return o;
		}
		return null;
	}

	/**
	 * @return The value parsed as (lax) JSON into a JsonMap; null if absent.
	 * @throws IllegalArgumentException If the value is not a JSON object.
	 */
	public JsonMap getJsonMap(String key) {
		Object o = get(key);
		if (o == null)
			return null;
		try {
			return JsonParser.DEFAULT.parse(o.toString(), JsonMap.class);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Value of '" + key + "' is not a JSON object: " + e.getMessage(), e);
		}
	}

	/**
	 * @param def The value when the key is absent or empty.
	 * @return The value as a boolean.
	 */
	public boolean getBoolean(String key, boolean def) {
		Object o = get(key);
		if (o == null || o.toString().trim().isEmpty())
			return def;
		return Boolean.parseBoolean(o.toString().trim());
	}

	/**
	 * @param def The value when the key is absent or empty.
	 * @return The value as an int.
	 * @throws NumberFormatException If the value is not a number.
	 */
	public int getInt(String key, int def) {
		Object o = get(key);
		if (o == null || o.toString().trim().isEmpty())
			return def;
		return Integer.parseInt(o.toString().trim());
	}
}
