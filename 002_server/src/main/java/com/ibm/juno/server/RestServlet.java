/*
 * Routes each request to one annotated method of the servlet and writes that method's result in
 * the media type the client asked for. The constructor reads everything once: the @RestResource
 * settings of each class from the top superclass down, the serializers by media type, and the
 * @RestMethod methods in matching order. service then applies any ?method= override, normalizes
 * the path, and takes the first method that matches. It runs the guards, merges the method's
 * properties, invokes the method and passes the result through the filters before serializing it.
 * Any Throwable becomes a plain-text error response with the RestException status, or 500 for
 * other errors.
 */
package com.ibm.juno.server;

import com.ibm.juno.core.BeanContext;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.labels.MethodDescription;
import com.ibm.juno.server.serializers.JavaObjectRestSerializer;
import com.ibm.juno.server.serializers.JsonRestSerializer;
import com.ibm.juno.server.serializers.RdfRestSerializer;
import com.ibm.juno.server.serializers.XmlRestSerializer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet whose public methods annotated with {@link RestMethod} answer the requests.
 * <p>
 * A request goes to the method whose name is the HTTP method and whose path matches the path below the servlet
 * (a literal path before a path ending in "/*", whose tail becomes {@link RestRequest#getRemainder()}).
 * The guards and the filters of the {@link RestResource} and of the method are applied, then the output is written
 * by the serializer chosen by the Accept header. OPTIONS lists a {@link MethodDescription} per method.
 */
public class RestServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(RestServlet.class.getName());

	private final transient BeanContext beanContext = BeanContext.DEFAULT;
	/**
	 * Keys are lowercase media types, because getAcceptedTypes lowercases the header's types
	 * before the lookup; several types share one serializer instance.
	 */
	private final transient Map<String,RestSerializer> serializers = new LinkedHashMap<String,RestSerializer>();
	private final transient List<JavaMethod> methods = new ArrayList<JavaMethod>();
	/**
	 * Guards, filters and properties build up from the top superclass down, so a subclass's
	 * entries come last and its properties replace any with the same name.
	 */
	private final List<Class<? extends RestGuard>> guards = new ArrayList<Class<? extends RestGuard>>();
	private final List<Class<? extends RestFilter>> filters = new ArrayList<Class<? extends RestFilter>>();
	private final Map<String,Object> properties = new LinkedHashMap<String,Object>();
	private Class<?> nlsClass;
	private String nls;

	/**
	 * Constructor: reads the annotations of this class and of its superclasses.
	 */
	public RestServlet() {
		RestSerializer json = new JsonRestSerializer(), xml = new XmlRestSerializer(), rdf = new RdfRestSerializer();
		serializers.put("application/json", json);
		serializers.put("application/json+schema", json);
		serializers.put("text/xml", xml);
		serializers.put("application/xml", xml);
		serializers.put("text/xml+schema", xml);
		serializers.put("text/xml+rdf", rdf);
		serializers.put("application/rdf+xml", rdf);
		serializers.put("application/x-java-serialized-object", new JavaObjectRestSerializer());

		List<Class<?>> chain = new ArrayList<Class<?>>();
		// Inserting at index 0 puts the top superclass first, so the most derived class is handled
		// last, and its nls setting wins.
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass())
			chain.add(0, c);
		for (Class<?> c : chain) {
			// Declared annotations only, so an annotation found on a superclass is not counted
			// again for each subclass.
			RestResource rr = c.getDeclaredAnnotation(RestResource.class);
			if (rr == null)
				continue;
			guards.addAll(Arrays.asList(rr.guards()));
			filters.addAll(Arrays.asList(rr.filters()));
			for (Property p : rr.properties())
				properties.put(p.name(), p.value());
			if (! rr.nls().isEmpty()) {
				// The nls file is later loaded relative to the class that declared it.
				nlsClass = c;
				nls = rr.nls();
			}
		}

		// getMethods returns public methods only, inherited ones included.
		for (Method m : getClass().getMethods())
			if (m.isAnnotationPresent(RestMethod.class))
				methods.add(new JavaMethod(m));
		Collections.sort(methods, new Comparator<JavaMethod>() {
			@Override
			public int compare(JavaMethod a, JavaMethod b) {
				int c = b.rm.priority() - a.rm.priority();
				if (c == 0)
					c = Boolean.compare(a.wildcard, b.wildcard);
				if (c == 0)
					c = b.path.length() - a.path.length();
				if (c == 0)
					c = (a.path + a.rm.name() + a.method.getName()).compareTo(b.path + b.rm.name() + b.method.getName());
				return c;
			}
		});
	}

	/**
	 * @return The bean context used by the filters.
	 */
	public BeanContext getBeanContext() {
		return beanContext;
	}

	@Override /* HttpServlet */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RestRequest req = new RestRequest(request);
		RestResponse res = new RestResponse(response);
		try {
			// Copied into this response's own map, so the method's properties below override the
			// resource's only for this request.
			res.getProperties().putAll(properties);
			String httpMethod = req.getMethod();
			Object allowMethodParam = res.getProperties().get("RestServlet.allowMethodParam");
			String methodParam = req.getParameter("method");
			// The ?method= parameter replaces the HTTP method only when the property is "*" or a
			// comma list containing it, compared case-insensitively. For example, with "OPTIONS",
			// GET /people?method=OPTIONS is handled as OPTIONS.
			if (methodParam != null && allowMethodParam != null && (allowMethodParam.equals("*")
					|| Arrays.asList(allowMethodParam.toString().toUpperCase().split("\\s*,\\s*")).contains(methodParam.toUpperCase())))
				httpMethod = methodParam.toUpperCase();

			String path = normalize(req.getPathInfo());
			JavaMethod jm = null;
			for (JavaMethod m : methods) {
				if (m.rm.name().equalsIgnoreCase(httpMethod) && m.matches(path)) {
					jm = m;
					break;
				}
			}

			if (jm == null) {
				// OPTIONS with no matching method returns the method descriptions; any other
				// unmatched request is answered with 404.
				if (! httpMethod.equals("OPTIONS"))
					throw new RestException(HttpServletResponse.SC_NOT_FOUND, "Not found: %s %s", httpMethod, path);
				res.setOutput(getMethodDescriptions());
			} else {
				req.setRemainder(jm.remainder(path));
				// Resource guards run before method guards, and a new guard instance is created
				// for each request. The first refusal ends the request with 403.
				for (Class<? extends RestGuard> g : concat(guards, jm.rm.guards()))
					if (! g.getDeclaredConstructor().newInstance().isRequestAllowed(req))
						throw new RestException(HttpServletResponse.SC_FORBIDDEN, "Access denied by guard %s", g.getSimpleName());
				for (Property p : jm.rm.properties())
					res.getProperties().put(p.name(), p.value());
				Object o;
				try {
					// The method takes no arguments. Unwrapping the cause lets a RestException
					// thrown inside the method keep its own status instead of becoming a 500.
					o = jm.method.invoke(this);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				// Each filter gets the previous filter's output; resource filters run before
				// method filters.
				for (Class<? extends RestFilter> f : concat(filters, jm.rm.filters()))
					o = f.getDeclaredConstructor().newInstance().filter(this, req, o);
				res.setOutput(o);
			}

			for (String accept : getAcceptedTypes(req.getHeader("Accept"))) {
				String type = accept.equals("*/*") ? "application/json" : accept;
				RestSerializer s = serializers.get(type);
				if (s != null) {
					s.handle(this, type, req, res);
					return;
				}
			}
			throw new RestException(HttpServletResponse.SC_NOT_ACCEPTABLE, "No serializer for Accept: %s", req.getHeader("Accept"));

		} catch (Throwable e) {
			// Only 5xx errors are logged; 4xx errors are answered without a log entry.
			int status = e instanceof RestException ? ((RestException)e).getStatus() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			if (status >= 500)
				logger.log(Level.WARNING, "Error on " + request.getMethod() + " " + request.getRequestURI(), e);
			// Once the response is committed its status and headers are already sent, so they can
			// no longer be replaced.
			if (response.isCommitted())
				return;
			response.reset();
			response.setStatus(status);
			response.setContentType("text/plain;charset=UTF-8");
			// A RestException shows only its message; other errors show toString, which includes
			// the class name.
			response.getWriter().println(e instanceof RestException ? e.getMessage() : e.toString());
		}
	}

	private List<MethodDescription> getMethodDescriptions() throws IOException {
		Properties p = new Properties();
		if (nls != null) {
			// ".properties" is added when it is missing, and the file is resolved relative to the
			// class that declared nls.
			InputStream in = nlsClass.getResourceAsStream(nls.endsWith(".properties") ? nls : nls + ".properties");
			if (in == null)
				throw new FileNotFoundException("nls properties file not found: " + nls);
			Reader r = new InputStreamReader(in, "UTF-8");
			try {
				p.load(r);
			} finally {
				r.close();
			}
		}
		List<MethodDescription> l = new ArrayList<MethodDescription>();
		for (JavaMethod jm : methods) {
			String n = jm.method.getName();
			// The description is the nls entry whose key is the Java method name.
			MethodDescription d = new MethodDescription(n, jm.rm.name(), jm.rm.path(), p.getProperty(n));
			d.setGuards(jm.rm.guards());
			d.setFilters(jm.rm.filters());
			for (int rc : jm.rm.rc())
				d.addResponseCode(rc);
			// Sorted keys add the messages in a fixed order. "<name>.req.<key>" goes to addReqMsg;
			// "<name>.res.<status>[.<key>]" goes to addResponseMessage. The 5 skipped characters
			// are ".req." or ".res.". For example, "all.res.200" gives status 200 and key "".
			for (String k : new TreeSet<String>(p.stringPropertyNames())) {
				if (k.startsWith(n + ".req.")) {
					d.addReqMsg(k.substring(n.length() + 5), p.getProperty(k), true);
				} else if (k.startsWith(n + ".res.")) {
					String r = k.substring(n.length() + 5);
					int i = r.indexOf('.');
					d.addResponseMessage(Integer.parseInt(i < 0 ? r : r.substring(0, i)), i < 0 ? "" : r.substring(i + 1), p.getProperty(k));
				}
			}
			l.add(d);
		}
		return l;
	}

	// The Accept header's media types, by decreasing quality.
	private static List<String> getAcceptedTypes(String accept) {
		final Map<String,Float> q = new HashMap<String,Float>();
		List<String> l = new ArrayList<String>();
		for (String a : (accept == null || accept.trim().isEmpty() ? "*/*" : accept).split(",")) {
			String[] p = a.split(";");
			float f = 1;
			for (int i = 1; i < p.length; i++)
				if (p[i].trim().startsWith("q="))
					f = Float.parseFloat(p[i].trim().substring(2));
			String t = p[0].trim().toLowerCase();
			// Types with q=0 are dropped, and a repeated type keeps its first quality.
			if (f > 0 && ! q.containsKey(t)) {
				q.put(t, f);
				l.add(t);
			}
		}
		// Collections.sort is stable, so types of equal quality keep their header order.
		Collections.sort(l, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Float.compare(q.get(b), q.get(a));
			}
		});
		return l;
	}

	private static <T> List<Class<? extends T>> concat(List<Class<? extends T>> l, Class<? extends T>[] a) {
		// Copied so that the servlet's shared guard and filter lists are never extended by a
		// request.
		List<Class<? extends T>> r = new ArrayList<Class<? extends T>>(l);
		r.addAll(Arrays.asList(a));
		return r;
	}

	private static String normalize(String path) {
		if (path == null || path.isEmpty())
			return "/";
		// "/" itself is kept; any other trailing "/" is dropped.
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	// A method annotated with @RestMethod; its path is a literal, or the prefix of a path ending in "/*".
	private static class JavaMethod {
		final Method method;
		final RestMethod rm;
		final boolean wildcard;
		final String path;

		JavaMethod(Method method) {
			this.method = method;
			this.rm = method.getAnnotation(RestMethod.class);
			String p = rm.path();
			this.wildcard = p.endsWith("/*");
			this.path = wildcard ? p.substring(0, p.length() - 2) : normalize(p);
		}

		boolean matches(String p) {
			// Requiring the "/" after the prefix stops "/a" from matching "/ab". Prefix "" matches
			// every normalized path, since each one starts with "/".
			return wildcard ? (p.equals(path) || p.startsWith(path + "/")) : p.equals(path);
		}

		String remainder(String p) {
			if (! wildcard)
				return null;
			// With prefix "", "/1/name" gives "1/name" and "/" gives null.
			String r = p.substring(path.length());
			r = r.startsWith("/") ? r.substring(1) : r;
			return r.isEmpty() ? null : r;
		}
	}
}
