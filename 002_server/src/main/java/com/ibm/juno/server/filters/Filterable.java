/*
 * Applies query, view, sort and paging request parameters to the returned POJO through PojoFilter.
 * The POJO comes back untouched when it is null or when none of those parameters are found.
 * Collections and arrays get the full set of parameters, while any other object gets only the
 * view.
 */
package com.ibm.juno.server.filters;

import com.ibm.juno.core.BeanContext;
import com.ibm.juno.core.JsonMap;
import com.ibm.juno.core.utils.PojoFilter;
import com.ibm.juno.server.RestFilter;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestServlet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Converts POJOs returned by the Java method to filtered POJOs using the {@link PojoFilter} class.
 */
public class Filterable implements RestFilter {

	@Override
	public Object filter(RestServlet resource, RestRequest req, Object o) {

		if (o == null)
			return null;

		BeanContext beanContext = resource.getBeanContext();

		// Only apply filtering if the parameters are present.
		JsonMap p = req.getParams();
		if (p.find("q", "v", "s", "g", "i", "p", "l") == null)
			return o;

		PojoFilter f = new PojoFilter(o, beanContext);
		if (o instanceof Collection || o.getClass().isArray()) {
			JsonMap query = p.getJsonMap("q");
			List view = getList(p.get("v"));
			List sort = getList(p.get("s"));
			boolean ignoreCase = p.getBoolean("i", false);
			// Ignore-case defaults to false, and position and limit default to 0, when their
			// parameters are absent.
			int pos = p.getInt("p", 0), limit = p.getInt("l", 0);
			return f.filterCollection(query, view, sort, pos, limit, ignoreCase);
		}

		List view = getList(p.get("v"));
		return f.filterMap(view);
	}

	private List getList(Object o) {
		if (o == null)
			return null;
		if (o instanceof List)
			return (List)o;
		// A parameter given as a plain string is split on commas, with the spaces around each
		// comma trimmed, so "a , b,c" becomes [a, b, c].
		return Arrays.asList(o.toString().split("\\s*\\,\\s*"));
	}
}
