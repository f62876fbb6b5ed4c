// Stand-in replacement of the outside library class com.ibm.juno.core.utils.PojoRest: navigation into a value by path.
package com.ibm.juno.core.utils;

import com.ibm.juno.core.BeanContext;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

/**
 * Navigates into a value by a path such as {@code /a/b/0}: map keys, bean properties and list or array indexes.
 */
public class PojoRest {

	private final Object root;
	private final BeanContext beanContext;

	/**
	 * @param o The value navigated.
	 * @param bc Reads beans as maps (null for the default).
	 */
	public PojoRest(Object o, BeanContext bc) {
		this.root = o;
		this.beanContext = bc == null ? BeanContext.DEFAULT : bc;
	}

	/**
	 * @param path Parts separated by '/'; empty parts are skipped, so "" and "/" give the whole value.
	 * @return The value at the path (null if a map holds null there).
	 * @throws PojoRestException With status 404 if a part is missing or cannot be followed.
	 */
	public Object get(String path) throws PojoRestException {
		Object o = root;
		for (String p : path.split("/")) {
			if (p.isEmpty())
				continue;
			if (o == null)
				throw notFound(path, p);
			Map<String,Object> m = beanContext.toMap(o);
			if (m != null) {
				if (!m.containsKey(p))
					throw notFound(path, p);
				o = m.get(p);
			} else if (o instanceof List || o.getClass().isArray()) {
				int size = o instanceof List ? ((List<?>)o).size() : Array.getLength(o), i;
				try {
					i = Integer.parseInt(p);
				} catch (NumberFormatException e) {
					throw notFound(path, p);
				}
				if (i < 0 || i >= size)
					throw notFound(path, p);
				o = o instanceof List ? ((List<?>)o).get(i) : Array.get(o, i);
			} else {
				throw notFound(path, p);
			}
		}
		return o;
	}

	private static PojoRestException notFound(String path, String part) {
		return new PojoRestException(404, "Path '" + path + "' not found: no '" + part + "'.");
	}
}
