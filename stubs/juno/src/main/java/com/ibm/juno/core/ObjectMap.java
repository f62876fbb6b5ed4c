// Stand-in replacement of the outside library class com.ibm.juno.core.ObjectMap: a JSON object as an ordered map.
package com.ibm.juno.core;

import com.ibm.juno.core.json.JsonSerializer;

import java.io.StringWriter;
import java.util.LinkedHashMap;

/**
 * An ordered map of JSON-like values; nested JSON objects are held as ObjectMaps.
 * {@link #toString()} gives JSON that {@code JsonParser} reads back.
 */
public class ObjectMap extends LinkedHashMap<String,Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param key The key.
	 * @return The value if it is an ObjectMap (as the JSON objects held here are), else null.
	 */
	public ObjectMap getObjectMap(String key) {
		Object o = get(key);
		return o instanceof ObjectMap ? (ObjectMap)o : null;
	}

	/**
	 * @param key The key.
	 * @return The value converted to a Long, or null if it is absent.
	 */
	public Long getLong(String key) {
		Object o = get(key);
		if (o == null)
			return null;
		return o instanceof Number ? ((Number)o).longValue() : Long.valueOf(o.toString().trim());
	}

	/**
	 * Same as put, for chaining.
	 * @param key The key.
	 * @param value The value.
	 * @return This map.
	 */
	public ObjectMap append(String key, Object value) {
		put(key, value);
		return this;
	}

	/**
	 * @return This map as strict JSON.
	 */
	@Override
	public String toString() {
		StringWriter w = new StringWriter();
		try {
			JsonSerializer.DEFAULT_STRICT.serialize(w, this, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return w.toString();
	}
}
