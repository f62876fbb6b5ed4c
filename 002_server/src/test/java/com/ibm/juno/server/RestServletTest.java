/*
 * Starts a RestMicroservice from test.cfg once for the class and sends real HTTP requests to it on
 * its local port. Most checks compare a "status body" string built by call. People exercises
 * serializer choice, the filters named on its annotation, guards, OPTIONS descriptions and errors;
 * Own and Missing exercise resource config files. Stopping the microservice after all tests must
 * run People's destroy().
 */
package com.ibm.juno.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.juno.core.ini.ConfigFile;
import com.ibm.juno.microservice.Resource;
import com.ibm.juno.microservice.RestMicroservice;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.filters.Filterable;
import com.ibm.juno.server.filters.Introspectable;
import com.ibm.juno.server.filters.Traversable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST servlet, through resources served by a RestMicroservice on a free loopback port.
 */
public class RestServletTest {

	/**
	 * nls "People" is loaded as People.properties relative to this class. The property lets
	 * ?method= select OPTIONS and no other method.
	 */
	@RestResource(path = "/people", nls = "People", filters = { Traversable.class, Filterable.class, Introspectable.class },
			properties = @Property(name = "RestServlet.allowMethodParam", value = "OPTIONS"))
	public static class People extends Resource {
		static ConfigFile initConfig;
		static boolean destroyed;

		@Override
		public void init() throws ServletException {
			super.init();
			// No config is named on this class, so this is the microservice's config file; it is
			// checked at the end. The microservice sets that config before init runs.
			initConfig = getConfig();
		}

		@Override
		public void destroy() {
			// Static, because the microservice creates the instance and the test has no reference
			// to it.
			destroyed = true;
			super.destroy();
		}

		// Prefix "" catches every GET that /secret does not match, so the remainder after it
		// reaches the filters.
		@RestMethod(name = "GET", path = "/*", rc = { 200, 404 })
		public List<Person> all() {
			return Arrays.asList(new Person("Ann", 34), new Person("bob", 27), new Person("Carl", 45));
		}

		@RestMethod(name = "GET", path = "/secret", guards = Pass.class, rc = 403)
		public String secret() {
			return "secret";
		}

		@RestMethod(name = "PUT", path = "/conflict")
		public void conflict() {
			// Ends the request with 409 and the formatted message "Conflict with Bob".
			throw new RestException(409, "Conflict with %s", "Bob");
		}
	}

	/**
	 * A leading "/" is also tried without it, first as a file, then on the class path.
	 */
	@RestResource(path = "/own", config = "/own.cfg")
	public static class Own extends Resource {
		@RestMethod(name = "GET", path = "/value")
		public String value() {
			return getConfig().getString("Own/value");
		}
	}

	/**
	 * Constructed directly at the end; its config is not found, so getConfig returns null.
	 */
	@RestResource(config = "/missing.cfg")
	public static class Missing extends Resource {
	}

	public static class Pass implements RestGuard {
		@Override
		public boolean isRequestAllowed(RestRequest req) {
			// Any value of X-Pass lets the request through.
			return req.getHeader("X-Pass") != null;
		}
	}

	/**
	 * Serializable so that the Java-serialized-object output can carry it.
	 */
	public static class Person implements Serializable {
		public String name;
		public int age;

		Person(String name, int age) {
			this.name = name;
			this.age = age;
		}

		public String greet(String who) {
			return "Hi " + who + ", I am " + name;
		}
	}

	static RestMicroservice ms;

	@BeforeClass
	public static void start() throws Exception {
		ms = new RestMicroservice(new String[] { "test.cfg" });
		ms.start();
	}

	@AfterClass
	public static void stop() {
		ms.stop();
		// stop() waits for the server to stop, so destroy() has already run when the flag is read.
		assertTrue(People.destroyed);
	}

	static HttpURLConnection open(String method, String path, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + ms.getPort() + path).openConnection();
		c.setRequestMethod(method);
		// Headers are passed as name, value pairs.
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		return c;
	}

	// "status body"
	static String call(String method, String path, String... headers) throws IOException {
		HttpURLConnection c = open(method, path, headers);
		int rc = c.getResponseCode();
		// For statuses of 400 and above the body is read from the error stream instead.
		InputStream in = rc < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int n; (n = in.read()) >= 0;)
			b.write(n);
		// Trimmed because the error body ends with the newline written by println.
		return rc + " " + b.toString("UTF-8").trim();
	}

	@Test
	public void serializersChosenByAccept() throws Exception {
		HttpURLConnection c = open("GET", "/people");
		// JSON is chosen here, and the charset comes from getNegotiatedWriter; the value is
		// lowercased so that letter case does not matter.
		assertEquals("application/json;charset=utf-8", c.getContentType().toLowerCase());
		assertEquals("200 [{\"name\":\"Ann\",\"age\":34},{\"name\":\"bob\",\"age\":27},{\"name\":\"Carl\",\"age\":45}]", call("GET", "/people"));
		assertTrue(call("GET", "/people", "Accept", "text/xml").contains("<name>Ann</name>"));
		String rdf = call("GET", "/people", "Accept", "text/xml+rdf");
		assertTrue(rdf, rdf.contains("<rdf:RDF") && rdf.contains(">Carl<"));
		assertTrue(call("GET", "/people", "Accept", "application/json+schema").contains("\"type\":\"array\""));
		assertTrue(call("GET", "/people", "Accept", "text/xml+schema").contains("<xs:schema"));
		// image/png has no serializer, so the lower-quality text/xml is used.
		assertTrue(call("GET", "/people", "Accept", "image/png, text/xml;q=0.5").contains("<name>Ann</name>"));
		assertEquals("406", call("GET", "/people", "Accept", "image/png").substring(0, 3));

		// The remainder "1" selects bob, the second element of the list.
		c = open("GET", "/people/1", "Accept", "application/x-java-serialized-object");
		assertEquals("application/x-java-serialized-object", c.getContentType());
		assertEquals("bob", ((Person)new ObjectInputStream(c.getInputStream()).readObject()).name);
	}

	@Test
	public void remainderTraversesResult() throws Exception {
		assertEquals("200 \"bob\"", call("GET", "/people/1/name"));
		assertEquals("200 {\"name\":\"Carl\",\"age\":45}", call("GET", "/people/2/"));
		// Only indexes 0 to 2 exist among the three people.
		assertEquals("404", call("GET", "/people/3").substring(0, 3));
		assertEquals("404", call("GET", "/people/1/shoe").substring(0, 3));
	}

	@Test
	public void paramsFilterViewSortAndPage() throws Exception {
		// q decodes to {age:'>30'}: Ann (34) and Carl (45) pass and bob (27) does not; v=name
		// keeps only the name.
		assertEquals("200 [{\"name\":\"Ann\"},{\"name\":\"Carl\"}]", call("GET", "/people?q=%7Bage:'%3E30'%7D&v=name"));
		// Sorted by name with i=true, the order is Ann, bob, Carl, and page 1 of size 1 is bob
		// (27). Without i, "Carl" sorts before "bob", so the next line gets Carl (45).
		assertEquals("200 [{\"age\":27}]", call("GET", "/people?s=name&i=true&p=1&l=1&v=age"));
		assertEquals("200 [{\"age\":45}]", call("GET", "/people?s=name&p=1&l=1&v=age"));
		assertEquals("200 {\"age\":34}", call("GET", "/people/0?v=age"));
	}

	@Test
	public void invokeMethodOnResult() throws Exception {
		assertEquals("200 3", call("GET", "/people?InvokeMethod=size"));
		// InvokeArgs decodes to ['Eve'].
		assertEquals("200 \"Hi Eve, I am Ann\"", call("GET", "/people/0?InvokeMethod=greet&InvokeArgs=%5B'Eve'%5D"));
		assertEquals("500 Error occurred trying to invoke method 'fly' with args 'null'.", call("GET", "/people/0?InvokeMethod=fly"));
	}

	@Test
	public void guardRefusesWith403() throws Exception {
		assertEquals("403 Access denied by guard Pass", call("GET", "/people/secret"));
		assertEquals("200 \"secret\"", call("GET", "/people/secret", "X-Pass", "1"));
	}

	@Test
	public void optionsDescribesMethods() throws Exception {
		String o = call("OPTIONS", "/people");
		assertTrue(o, o.startsWith("200 [{\"javaMethod\":\"conflict\",\"httpMethod\":\"PUT\""));
		assertTrue(o, o.contains("{\"javaMethod\":\"secret\",\"httpMethod\":\"GET\",\"path\":\"/secret\""));
		assertTrue(o, o.contains("\"guards\":[\"Pass\"],\"filters\":[],\"responses\":[{\"status\":403,\"desc\":\"Not allowed\""));
		assertTrue(o, o.contains("\"javaMethod\":\"all\",\"httpMethod\":\"GET\",\"path\":\"/*\",\"description\":\"All the people\""));
		assertTrue(o, o.contains("{\"status\":200,\"desc\":\"The people\",\"headers\":null},{\"status\":404,\"desc\":\"Not Found\""));
		assertTrue(o, o.contains("\"vars\":[{\"cat\":\"PARAM\",\"name\":\"q\",\"type\":null,\"desc\":\"A query\"}]"));
		// the resource's RestServlet.allowMethodParam property lets ?method= choose OPTIONS
		assertEquals(o, call("GET", "/people?method=OPTIONS"));
	}

	@Test
	public void unknownPathAndRestException() throws Exception {
		// The message shows the path below the servlet; no POST method exists, so the request gets
		// 404.
		assertEquals("404 Not found: POST /x", call("POST", "/people/x"));
		assertEquals("409 Conflict with Bob", call("PUT", "/people/conflict"));
	}

	@Test
	public void resourceConfigFiles() throws Exception {
		// Same instance, not just an equal one.
		assertSame(ms.getConfig(), People.initConfig);
		assertEquals("200 \"from own.cfg\"", call("GET", "/own/value"));
		assertNull(new Missing().getConfig());
	}
}
