// Stand-in replacement of the outside library class com.ibm.juno.core.BeanContext: bean properties and type conversion.
package com.ibm.juno.core;

import com.ibm.juno.core.parser.ParseException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads beans as maps of their properties (getters, else public fields; in field declaration order)
 * and converts parsed values (maps, lists, strings, numbers) to the types a caller asks for.
 */
public class BeanContext {

	/** The shared instance. */
	public static final BeanContext DEFAULT = new BeanContext();

	private static final class Prop {
		Method get, set;
		Field field;
	}

	private final Map<Class<?>,Map<String,Prop>> props = new ConcurrentHashMap<Class<?>,Map<String,Prop>>();

	/**
	 * @param o A map or a bean.
	 * @return The map itself, the bean's readable properties as a new ordered map, or null if o is neither.
	 */
	@SuppressWarnings("unchecked")
	public Map<String,Object> toMap(Object o) {
		if (o instanceof Map)
			return (Map<String,Object>)o;
		if (o == null || !isBean(o.getClass()))
			return null;
		Map<String,Object> m = new LinkedHashMap<String,Object>();
		for (Map.Entry<String,Prop> e : props(o.getClass()).entrySet()) {
			Prop p = e.getValue();
			try {
				if (p.get != null)
					m.put(e.getKey(), p.get.invoke(o));
				else if (p.field != null && Modifier.isPublic(p.field.getModifiers()))
					m.put(e.getKey(), p.field.get(o));
			} catch (Exception x) {
				throw new IllegalStateException("Cannot read property '" + e.getKey() + "' of " + o.getClass().getName(), x);
			}
		}
		return m;
	}

	private boolean isBean(Class<?> c) {
		if (c.isArray() || c.isPrimitive() || c.isEnum() || Collection.class.isAssignableFrom(c) || c.getName().startsWith("java"))
			return false;
		for (Prop p : props(c).values())
			if (p.get != null || (p.field != null && Modifier.isPublic(p.field.getModifiers())))
				return true;
		return false;
	}

	private Map<String,Prop> props(Class<?> c) {
		Map<String,Prop> m = props.get(c);
		if (m != null)
			return m;
		m = new LinkedHashMap<String,Prop>();
		List<Class<?>> chain = new ArrayList<Class<?>>();
		for (Class<?> x = c; x != null && x != Object.class; x = x.getSuperclass())
			chain.add(0, x);
		for (Class<?> x : chain)
			for (Field f : x.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic())
					prop(m, f.getName()).field = Modifier.isPublic(f.getModifiers()) ? f : null;
		for (Method mt : c.getMethods()) {
			String n = mt.getName();
			int pc = mt.getParameterTypes().length;
			if (Modifier.isStatic(mt.getModifiers()) || mt.getDeclaringClass() == Object.class)
				continue;
			if (pc == 0 && n.startsWith("get") && n.length() > 3 && mt.getReturnType() != void.class)
				prop(m, name(n.substring(3))).get = mt;
			else if (pc == 0 && n.startsWith("is") && n.length() > 2 && mt.getReturnType() == boolean.class)
				prop(m, name(n.substring(2))).get = mt;
			else if (pc == 1 && n.startsWith("set") && n.length() > 3)
				prop(m, name(n.substring(3))).set = mt;
		}
		for (Iterator<Prop> i = m.values().iterator(); i.hasNext();) {
			Prop p = i.next();
			if (p.get == null && p.set == null && p.field == null)
				i.remove();
		}
		props.put(c, m);
		return m;
	}

	private static Prop prop(Map<String,Prop> m, String name) {
		Prop p = m.get(name);
		if (p == null)
			m.put(name, p = new Prop());
		return p;
	}

	private static String name(String s) {
		if (s.length() > 1 && Character.isUpperCase(s.charAt(1)) && Character.isUpperCase(s.charAt(0)))
			return s;
		return Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Converts a value to a type: maps become the wanted map class or a bean (through its setters or public fields;
	 * unknown properties are skipped), lists and arrays become the wanted collection or array, strings and numbers
	 * become the wanted simple type. For the type Object, a map becomes an {@link ObjectMap} and a list an ArrayList.
	 * @param v The value, such as parsed JSON.
	 * @param t The wanted type, possibly generic.
	 * @return The converted value.
	 * @throws ParseException If the value does not fit the type.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	public Object convert(Object v, Type t) throws ParseException {
		Class<?> c = raw(t);
		try {
			if (v == null)
				return c.isPrimitive() ? convert(c == boolean.class ? "false" : c == char.class ? "\0" : "0", c) : null;
			if (c == Object.class)
				c = v instanceof Map ? ObjectMap.class : v instanceof Collection || v.getClass().isArray() ? ArrayList.class : v.getClass();
			if (Map.class.isAssignableFrom(c)) {
				if (!(v instanceof Map))
					throw new IllegalArgumentException("not an object");
				Map m = c.isInterface() || Modifier.isAbstract(c.getModifiers()) ? new ObjectMap() : (Map)c.newInstance();
				Type vt = arg(t, 1);
				for (Map.Entry<?,?> e : ((Map<?,?>)v).entrySet())
					m.put(String.valueOf(e.getKey()), convert(e.getValue(), vt));
				return m;
			}
			if (Collection.class.isAssignableFrom(c) || c.isArray()) {
				List<Object> in = new ArrayList<Object>();
				if (v instanceof Collection)
					in.addAll((Collection<?>)v);
				else if (v.getClass().isArray())
					for (int i = 0; i < Array.getLength(v); i++)
						in.add(Array.get(v, i));
				else
					throw new IllegalArgumentException("not an array");
				Type et = c.isArray() ? (t instanceof GenericArrayType ? ((GenericArrayType)t).getGenericComponentType() : c.getComponentType()) : arg(t, 0);
				if (c.isArray()) {
					Object a = Array.newInstance(c.getComponentType(), in.size());
					for (int i = 0; i < in.size(); i++)
						Array.set(a, i, convert(in.get(i), et));
					return a;
				}
				Collection col = !c.isInterface() && !Modifier.isAbstract(c.getModifiers()) ? (Collection)c.newInstance()
					: Set.class.isAssignableFrom(c) ? new LinkedHashSet() : new ArrayList();
				for (Object o : in)
					col.add(convert(o, et));
				return col;
			}
			if (c.isInstance(v))
				return v;
			String s = v.toString();
			if (c == String.class || c == CharSequence.class)
				return s;
			if (c == boolean.class || c == Boolean.class)
				return Boolean.valueOf(s.trim());
			if (c == char.class || c == Character.class)
				return s.isEmpty() ? '\0' : s.charAt(0);
			if (c.isEnum())
				return Enum.valueOf((Class<Enum>)c, s.trim());
			if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
				BigDecimal d = v instanceof BigDecimal ? (BigDecimal)v : new BigDecimal(s.trim());
				if (c == int.class || c == Integer.class) return d.intValueExact();
				if (c == long.class || c == Long.class) return d.longValueExact();
				if (c == short.class || c == Short.class) return d.shortValueExact();
				if (c == byte.class || c == Byte.class) return d.byteValueExact();
				if (c == double.class || c == Double.class) return d.doubleValue();
				if (c == float.class || c == Float.class) return d.floatValue();
				if (c == BigInteger.class) return d.toBigIntegerExact();
				if (c == BigDecimal.class || c == Number.class) return d;
			}
			if (v instanceof Map) {
				Object b = c.newInstance();
				Map<String,Prop> ps = props(c);
				for (Map.Entry<?,?> e : ((Map<?,?>)v).entrySet()) {
					Prop p = ps.get(String.valueOf(e.getKey()));
					if (p != null && p.set != null)
						p.set.invoke(b, convert(e.getValue(), p.set.getGenericParameterTypes()[0]));
					else if (p != null && p.field != null && !Modifier.isFinal(p.field.getModifiers()))
						p.field.set(b, convert(e.getValue(), p.field.getGenericType()));
				}
				return b;
			}
			throw new IllegalArgumentException("unsupported conversion");
		} catch (ParseException e) {
			throw e;
		} catch (Exception e) {
			throw new ParseException("Cannot convert " + (v instanceof Map ? "object" : v instanceof Collection ? "array" : "'" + v + "'") + " to " + t.getTypeName() + ": " + e, e);
		}
	}

	private static Class<?> raw(Type t) {
		if (t instanceof Class)
			return (Class<?>)t;
		if (t instanceof ParameterizedType)
			return raw(((ParameterizedType)t).getRawType());
		if (t instanceof GenericArrayType)
			return Array.newInstance(raw(((GenericArrayType)t).getGenericComponentType()), 0).getClass();
		return Object.class;
	}

	private static Type arg(Type t, int i) {
		if (t instanceof ParameterizedType && ((ParameterizedType)t).getActualTypeArguments().length > i)
			return ((ParameterizedType)t).getActualTypeArguments()[i];
		return Object.class;
	}
}
