package com.ibm.juno.server.filters;

import com.ibm.juno.core.BeanContext;
import com.ibm.juno.core.utils.PojoRest;
import com.ibm.juno.core.utils.PojoRestException;
import com.ibm.juno.server.RestException;
import com.ibm.juno.server.RestFilter;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestServlet;

/**
 * Converts POJOs returned by the Java method to subsections of a POJO using the {@link PojoRest} class.
 */
public class Traversable implements RestFilter {

	@Override
	public Object filter(RestServlet resource, RestRequest req, Object o) {

		if (o == null)
			return null;

		BeanContext beanContext = resource.getBeanContext();

		// Only traverse if a path remainder is present.
		if (req.getRemainder() != null) {
			PojoRest p = new PojoRest(o, beanContext);
			try {
				o = p.get(req.getRemainder());
			} catch (PojoRestException e) {
				throw new RestException(e.getStatus(), e);
			}
		}
		return o;
	}
}
