// Stand-in replacement of the outside library class com.ibm.juno.core.json.JsonSerializer: JSON written through json-smart.
package com.ibm.juno.core.json;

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

import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;

/**
 * Writes maps, collections, arrays, beans (their getter properties) and plain values as strict JSON.
 * Strings, numbers and booleans stay as they are; other values are written as their string form.
 */
public class JsonSerializer extends Serializer implements Cloneable {

	/** A serializer of strict JSON (quoted keys and strings). */
	public static final JsonSerializer DEFAULT_STRICT = new JsonSerializer();

	/** Quoted keys and strings; '/' is not escaped. */
	private static final JSONStyle STYLE = new JSONStyle(JSONStyle.FLAG_PROTECT_4WEB);

	private final BeanContext beanContext = BeanContext.DEFAULT;

	@Override /* Serializer */
	public void serialize(Writer out, Object o, ObjectMap props) throws IOException, SerializeException {
		JSONValue.writeJSONString(toJson(o), out, STYLE);
	}

	/**
	 * Writes a JSON schema (draft-07) of the value's structure.
	 */
	@Override /* Serializer */
	public void serializeSchema(Writer out, Object o, ObjectMap props) throws IOException, SerializeException {
		Map<String,Object> s = schema(toJson(o));
		Map<String,Object> m = new LinkedHashMap<String,Object>();
		m.put("$schema", "http://json-schema.org/draft-07/schema#");
		m.putAll(s);
		JSONValue.writeJSONString(m, out, STYLE);
	}

	@Override /* Object */
	public JsonSerializer clone() {
		try {
			return (JsonSerializer)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Turns a value into maps, lists, strings, numbers, booleans and nulls only. */
	private Object toJson(Object o) throws SerializeException {
		if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean)
			return o;
		if (o instanceof Collection || o.getClass().isArray()) {
			List<Object> l = new ArrayList<Object>();
			if (o instanceof Collection)
				for (Object x : (Collection<?>)o)
					l.add(toJson(x));
			else
				for (int i = 0; i < Array.getLength(o); i++)
					l.add(toJson(Array.get(o, i)));
			return l;
		}
		Map<?,?> bm;
		try {
			bm = o instanceof Map ? (Map<?,?>)o : beanContext.toMap(o);
		} catch (IllegalStateException e) {
			throw new SerializeException(e.getMessage(), e.getCause());
		}
		if (bm == null)
			return o instanceof Enum ? ((Enum<?>)o).name() : o.toString();
		Map<String,Object> m = new LinkedHashMap<String,Object>();
		for (Map.Entry<?,?> e : bm.entrySet())
			m.put(String.valueOf(e.getKey()), toJson(e.getValue()));
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String,Object> schema(Object o) {
		Map<String,Object> s = new LinkedHashMap<String,Object>();
		if (o instanceof Map) {
			s.put("type", "object");
			Map<String,Object> p = new LinkedHashMap<String,Object>();
			for (Map.Entry<String,Object> e : ((Map<String,Object>)o).entrySet())
				p.put(e.getKey(), schema(e.getValue()));
			s.put("properties", p);
		} else if (o instanceof List) {
			s.put("type", "array");
			List<Object> l = (List<Object>)o;
			s.put("items", l.isEmpty() ? new LinkedHashMap<String,Object>() : schema(l.get(0)));
		} else {
			boolean integer = o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte || o instanceof BigInteger;
			s.put("type", o == null ? "null" : o instanceof Boolean ? "boolean" : integer ? "integer" : o instanceof Number ? "number" : "string");
		}
		return s;
	}
}
