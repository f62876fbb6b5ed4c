/*
 * Holds the documentation of one REST method: its Java and HTTP method, path, description,
 * content, guard and filter names, request variables and responses. Request variables are kept in
 * insertion order and keyed by name alone, so an attribute, parameter and header with the same
 * name share one entry. Responses are kept sorted by status code. Entries come from addReqVar and
 * addResponseCode, and addReqMsg and addResponseMessage then fill in descriptions and types from
 * dotted message keys.
 */
package com.ibm.juno.server.labels;

import com.ibm.juno.server.RestUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class MethodDescription {

	private String javaMethod;
	private String httpMethod;
	private String path;
	private String description;
	private String requestContent, responseContent;

	private String[] guards;
	private String[] filters;

	private Map<String,RequestVariable> requestVars = new LinkedHashMap<String,RequestVariable>();
	private Map<Integer,Response> responses = new TreeMap<Integer,Response>();

	public static class RequestVariable {
		public String cat;
		public String name;
		public String type;
		public String desc;
		public RequestVariable(String cat, String name, Class<?> type) {
			this.cat = cat;
			this.name = name;
			// A null type leaves the type name null until a message key ending in .type sets it.
			if (type != null)
				this.type = type.getSimpleName();
		}
	}

	public static class Response {
		public int status;
		public String desc;
		public Map<String,String> headers;
		public Response(int status) {
			this.status = status;
			// The description starts as the text RestUtils gives for the status, and
			// addResponseMessage can replace it later.
			this.desc = RestUtils.getHttpResponseText(status);
		}
	}

	public MethodDescription() {}

	public MethodDescription(String javaMethod, String httpMethod, String path, String description) {
		this.javaMethod = javaMethod;
		this.httpMethod = httpMethod;
		setPath(path);
		this.description = description;
	}

	public Object getJavaMethod() {
		return javaMethod;
	}

	public MethodDescription setJavaMethod(String javaMethod) {
		this.javaMethod = javaMethod;
		return this;
	}

	public Object getHttpMethod() {
		return httpMethod;
	}

	public MethodDescription setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
		return this;
	}

	public String getPath() {
		return path;
	}

	public MethodDescription setPath(String path) {
		this.path = path;
		return this;
	}

	public Object getDescription() {
		return description;
	}

	public MethodDescription setDescription(String description) {
		this.description = description;
		return this;
	}

	public MethodDescription addReqVar(String cat, String name, Class<?> type) {
		RequestVariable v = new RequestVariable(cat, name, type);
		// A second variable with the same name replaces the first, whatever its category.
		requestVars.put(v.name, v);
		return this;
	}

	public Collection<RequestVariable> getVars() {
		return requestVars.values();
	}

	public MethodDescription setRequestContent(String requestContent) {
		this.requestContent = requestContent;
		return this;
	}

	public String getRequestContent() {
		return requestContent;
	}

	public MethodDescription setResponseContent(String responseContent) {
		this.responseContent = responseContent;
		return this;
	}

	public String getResponseContent() {
		return responseContent;
	}

	public Collection<Response> getResponses() {
		return responses.values();
	}

	public MethodDescription setGuards(Class<?>...guards) {
		this.guards = new String[guards.length];
		for (int i = 0; i < guards.length; i++)
			this.guards[i] = guards[i].getSimpleName();
		return this;
	}

	public String[] getGuards() {
		return guards;
	}

	public MethodDescription setFilters(Class<?>...filters) {
		this.filters = new String[filters.length];
		for (int i = 0; i < filters.length; i++)
			this.filters[i] = filters[i].getSimpleName();
		return this;
	}

	public String[] getFilters() {
		return filters;
	}

	public void addReqMsg(String key, String value, boolean addIfNotPresent) {
		// The key is split on dots. For example, "param.id" sets the description of variable id
		// and "param.id.type" sets its type. Keys starting with attr and header work the same way,
		// and any key whose first part is content sets the request content.
		String[] k = key.split("\\.");
		if (k.length > 1 && k[0].equals("attr")) {
			// An unknown name is added with the matching category only when addIfNotPresent is
			// true; otherwise the message is dropped.
			if (! requestVars.containsKey(k[1])) {
				if (addIfNotPresent)
					requestVars.put(k[1], new RequestVariable("ATTR", k[1], null));
				else
					return;
			}
			RequestVariable v = requestVars.get(k[1]);
			if (k.length == 2) {
				v.desc = value;
			} else if (k.length == 3 && k[2].equals("type")) {
				v.type = value;
			}
		} else if (k[0].equals("param")) {
			if (! requestVars.containsKey(k[1])) {
				if (addIfNotPresent)
					requestVars.put(k[1], new RequestVariable("PARAM", k[1], null));
				else
					return;
			}
			RequestVariable v = requestVars.get(k[1]);
			if (k.length == 2) {
				v.desc = value;
			} else if (k.length == 3 && k[2].equals("type")) {
				v.type = value;
			}
		} else if (k[0].equals("header")) {
			if (! requestVars.containsKey(k[1])) {
				if (addIfNotPresent)
					requestVars.put(k[1], new RequestVariable("HEADER", k[1], null));
				else
					return;
			}
			RequestVariable v = requestVars.get(k[1]);
			if (k.length == 2) {
				v.desc = value;
			} else if (k.length == 3 && k[2].equals("type")) {
				v.type = value;
			}
		} else if (k[0].equals("content")) {
			requestContent = value;
		}
	}

	public void addResponseCode(int status) {
		// Replaces any response already held for this status, which drops its description and
		// headers.
		responses.put(status, new Response(status));
	}

	public void addResponseMessage(int status, String key, String value) {
		String[] k = key.split("\\.");
		if (! responses.containsKey(status))
			responses.put(status, new Response(status));
		Response r = responses.get(status);
		// An empty key splits into one empty part and sets the description, and "header.Location"
		// stores a header in a map sorted by name. Other keys are ignored, although the response
		// entry is still created.
		if (k.length == 1) {
			if (k[0].isEmpty())
				r.desc = value;
		} else if (k.length == 2 && k[0].equals("header")) {
			if (r.headers == null)
				r.headers = new TreeMap<String,String>();
			r.headers.put(k[1], value);
		}
	}
}
