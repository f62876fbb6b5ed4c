/*
 * Builds servlet request and response objects with java.lang.reflect.Proxy so the writer tests
 * need no container. The request answers only getHeader, matching names without regard to case,
 * and returns null for anything else. The response records each set* call's first argument under
 * the method name, reports isCommitted from a field and gathers output-stream bytes in memory.
 */
package com.ibm.team.integration.auth.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** In-memory servlet request and response for the writer tests. */
final class Fakes {

	/** A request with the given headers (name, value, name, value...). */
	static HttpServletRequest request(final String... headers) {
		return (HttpServletRequest) Proxy.newProxyInstance(Fakes.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						// The method-name test sits in the loop condition, so any call other than
						// getHeader skips the loop, and the first matching pair wins.
						for (int i = 0; m.getName().equals("getHeader") && i < headers.length; i += 2) {
							if (headers[i].equalsIgnoreCase((String) args[0])) {
								return headers[i + 1];
							}
						}
						return null;
					}
				});
	}

	/** A response recording status, content type, charset and body. */
	static final class Response implements InvocationHandler {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final Map<String, Object> set = new HashMap<String, Object>();
		boolean committed;

		final HttpServletResponse proxy = (HttpServletResponse) Proxy.newProxyInstance(Fakes.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, this);

		public Object invoke(Object proxy, Method m, Object[] args) {
			if (m.getName().equals("isCommitted")) {
				return committed;
			}
			if (m.getName().equals("getOutputStream")) {
				// Each call gives a new stream, but all of them write into the same body buffer.
				return new ServletOutputStream() {
					public void write(int b) {
						body.write(b);
					}
					public boolean isReady() { return true; }
					public void setWriteListener(WriteListener l) { }
				};
			}
			if (m.getName().startsWith("set")) {
				// A repeated setter overwrites the earlier value, and setters never called stay
				// absent, which the committed-response test relies on.
				set.put(m.getName(), args[0]);
			}
			return null;
		}
	}
}
