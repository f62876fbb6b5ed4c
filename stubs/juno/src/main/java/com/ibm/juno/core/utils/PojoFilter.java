// Stand-in replacement of the outside library class com.ibm.juno.core.utils.PojoFilter: query, sort, page and view.
package com.ibm.juno.core.utils;

import com.ibm.juno.core.BeanContext;
import com.ibm.juno.core.JsonMap;
import com.ibm.juno.core.ObjectMap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters a collection or array of maps or beans (query, sort, position, limit, view), or views a map or bean.
 */
public class PojoFilter {

	private static final Pattern NUMERIC = Pattern.compile("(>=|<=|>|<|=)?\\s*(-?\\d+(?:\\.\\d+)?)");

	private final Object input;
	private final BeanContext beanContext;

	/**
	 * @param o The value filtered.
	 * @param bc Reads beans as maps (null for the default).
	 */
	public PojoFilter(Object o, BeanContext bc) {
		this.input = o;
		this.beanContext = bc == null ? BeanContext.DEFAULT : bc;
	}

	/**
	 * @param query Property name to pattern; an element is kept when every pattern matches: {@code *} and {@code ?}
	 * are wildcards, and for a number value {@code 5}, {@code >5}, {@code >=5}, {@code <5}, {@code <=5} compare
	 * numerically. Null or empty keeps all.
	 * @param view The properties to keep in each element, in this order; null keeps all.
	 * @param sort Property names to sort by; a trailing '-' sorts that property descending. Null or empty keeps the order.
	 * @param pos The number of leading elements to skip.
	 * @param limit The most elements to return; 0 or less for no limit.
	 * @param ignoreCase Whether patterns and sorting ignore case.
	 * @return A new list.
	 */
	public Object filterCollection(JsonMap query, List view, List sort, int pos, int limit, boolean ignoreCase) {
		List<Object> out = new ArrayList<Object>();
		if (input instanceof Collection) {
			for (Object x : (Collection<?>)input)
				if (matches(x, query, ignoreCase))
					out.add(x);
		} else {
			for (int i = 0; i < Array.getLength(input); i++)
				if (matches(Array.get(input, i), query, ignoreCase))
					out.add(Array.get(input, i));
		}
		if (sort != null && !sort.isEmpty())
			Collections.sort(out, comparator(sort, ignoreCase));
		int from = Math.min(Math.max(pos, 0), out.size()), to = limit > 0 ? Math.min(from + limit, out.size()) : out.size();
		List<Object> page = new ArrayList<Object>();
		for (Object x : out.subList(from, to))
			page.add(view == null ? x : view(x, view));
		return page;
	}

	/**
	 * @param view The properties to keep, in this order; null keeps all.
	 * @return A new map of those properties, or the value itself when the view is null or it is not a map or bean.
	 */
	public Object filterMap(List view) {
		return view == null ? input : view(input, view);
	}

	private Object view(Object o, List<?> keys) {
		Map<String,Object> m = beanContext.toMap(o);
		if (m == null)
			return o;
		ObjectMap r = new ObjectMap();
		for (Object k : keys) {
			String key = String.valueOf(k).trim();
			if (m.containsKey(key))
				r.put(key, m.get(key));
		}
		return r;
	}

	private boolean matches(Object o, Map<String,Object> query, boolean ignoreCase) {
		if (query == null || query.isEmpty())
			return true;
		Map<String,Object> m = beanContext.toMap(o);
		if (m == null)
			return false;
		for (Map.Entry<String,Object> e : query.entrySet()) {
			Object v = m.get(e.getKey());
			String p = e.getValue() == null ? null : e.getValue().toString().trim();
			if (p == null || v == null) {
				if (p != v)
					return false;
				continue;
			}
			Matcher n = NUMERIC.matcher(p);
			if (v instanceof Number && n.matches()) {
				int c = Double.compare(((Number)v).doubleValue(), Double.parseDouble(n.group(2)));
				String op = n.group(1) == null ? "=" : n.group(1);
				if (!(op.equals("=") ? c == 0 : op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0))
					return false;
			} else {
				StringBuilder re = new StringBuilder();
				for (String part : p.split("((?<=[*?])|(?=[*?]))"))
					re.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
				int flags = ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
				if (!Pattern.compile(re.toString(), flags | Pattern.DOTALL).matcher(v.toString()).matches())
					return false;
			}
		}
		return true;
	}

	private Comparator<Object> comparator(final List<?> sort, final boolean ignoreCase) {
		return new Comparator<Object>() {
			@Override
			@SuppressWarnings({"unchecked","rawtypes"})
			public int compare(Object a, Object b) {
				Map<String,Object> ma = beanContext.toMap(a), mb = beanContext.toMap(b);
				for (Object s : sort) {
					String k = String.valueOf(s).trim();
					boolean desc = k.endsWith("-");
					if (desc)
						k = k.substring(0, k.length() - 1);
					Object va = ma == null ? null : ma.get(k), vb = mb == null ? null : mb.get(k);
					int c;
					if (va == null || vb == null)
						c = va == vb ? 0 : va == null ? -1 : 1;
					else if (va instanceof Number && vb instanceof Number)
						c = Double.compare(((Number)va).doubleValue(), ((Number)vb).doubleValue());
					else if (va instanceof Comparable && va.getClass() == vb.getClass() && !(va instanceof String))
						c = ((Comparable)va).compareTo(vb);
					else
						c = ignoreCase ? va.toString().compareToIgnoreCase(vb.toString()) : va.toString().compareTo(vb.toString());
					if (c != 0)
						return desc ? -c : c;
				}
				return 0;
			}
		};
	}
}
