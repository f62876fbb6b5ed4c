// Stand-in replacement of the outside library class com.ibm.juno.core.utils.PojoIntrospector: method calls by name.
package com.ibm.juno.core.utils;

import com.ibm.juno.core.BeanContext;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.parser.ParseException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls a public method of a value by name, with arguments given as a JSON array.
 */
public class PojoIntrospector {

	private final JsonParser parser;

	/**
	 * @param parser Reads the arguments.
	 */
	public PojoIntrospector(JsonParser parser) {
		this.parser = parser;
	}

	/**
	 * Calls the first public method with that name and as many parameters as there are arguments into which
	 * the arguments convert.
	 * @param o The value, or null (then the result is null).
	 * @param method The method name.
	 * @param args The arguments as a JSON array such as {@code [1,'a']}, or null for none.
	 * @return The method's result.
	 * @throws NoSuchMethodException If no method fits.
	 * @throws ParseException If the arguments are not a JSON array.
	 * @throws InvocationTargetException If the method throws.
	 * @throws IllegalAccessException If the method cannot be called.
	 */
	public Object invokeMethod(Object o, String method, String args)
			throws NoSuchMethodException, ParseException, InvocationTargetException, IllegalAccessException {
		if (o == null)
			return null;
		List<?> a = args == null ? new ArrayList<Object>() : parser.parse(args, List.class);
		for (Method m : o.getClass().getMethods()) {
			Type[] pt = m.getGenericParameterTypes();
			if (!m.getName().equals(method) || pt.length != a.size())
				continue;
			Object[] cv = new Object[pt.length];
			try {
				for (int i = 0; i < pt.length; i++)
					cv[i] = BeanContext.DEFAULT.convert(a.get(i), pt[i]);
			} catch (ParseException e) {
				continue;
			}
			Method pm = accessible(o.getClass(), m);
			return (pm == null ? m : pm).invoke(o, cv);
		}
		throw new NoSuchMethodException(o.getClass().getName() + "." + method + " with " + a.size() + " argument(s)");
	}

	/** The method as declared by a public class or interface, so that it can be called on a value of a hidden class. */
	private static Method accessible(Class<?> c, Method m) {
		if (c == null)
			return null;
		if (Modifier.isPublic(c.getModifiers())) {
			try {
				return c.getMethod(m.getName(), m.getParameterTypes());
			} catch (NoSuchMethodException e) {
				return null;
			}
		}
		for (Class<?> i : c.getInterfaces()) {
			Method x = accessible(i, m);
			if (x != null)
				return x;
		}
		return accessible(c.getSuperclass(), m);
	}
}
