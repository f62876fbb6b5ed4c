package com.ibm.team.integration.core.common.http;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * URI helpers for servlet requests.
 */
public final class UriUtil {

	private UriUtil() {
	}

	/**
	 * @return the absolute URI of the request's web application, scheme://host[:port]/context, with
	 *         no trailing slash; a default port (80 for http, 443 for https) is left out
	 */
	public static String getAbsoluteContextUri(HttpServletRequest request) {
		String scheme = request.getScheme().toLowerCase(Locale.ENGLISH);
		String host = request.getServerName();
		if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
			host = "[" + host + "]"; // IPv6 literal
		}
		StringBuilder uri = new StringBuilder(scheme).append("://").append(host);
		int port = request.getServerPort();
		if (port > 0 && port != defaultPort(scheme)) {
			uri.append(':').append(port);
		}
		String contextPath = request.getContextPath();
		if (contextPath != null) {
			uri.append(contextPath.replaceAll("/+$", ""));
		}
		return uri.toString();
	}

	/**
	 * @return the absolute context URI joined with the relative path by exactly one slash
	 */
	public static String getAbsoluteContextUri(HttpServletRequest request, String relativePath) {
		String contextUri = getAbsoluteContextUri(request);
		if (relativePath == null || relativePath.length() == 0) {
			return contextUri;
		}
		int start = 0;
		while (start < relativePath.length() && relativePath.charAt(start) == '/') {
			start++;
		}
		return contextUri + "/" + relativePath.substring(start);
	}

	/**
	 * Parses name=value pairs separated by '&amp;'. Repeated names keep every value in order.
	 * @param decode whether names and values are form-decoded (UTF-8, '+' is a space)
	 * @return the parameters; empty for a null or empty query
	 */
	public static Map<String, String[]> parseQueryParameters(String rawQuery, boolean decode) {
		Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				if (decode) {
					name = decode(name);
					value = decode(value);
				}
				List<String> list = values.get(name);
				if (list == null) {
					list = new ArrayList<String>();
					values.put(name, list);
				}
				list.add(value);
			}
		}
		Map<String, String[]> result = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, List<String>> e : values.entrySet()) {
			result.put(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
		}
		return result;
	}

	/**
	 * @return whether uri has the scheme and authority of prefix (case-insensitive, default ports
	 *         equal to none) and its path starts with the path of prefix
	 */
	public static boolean startsWith(URI uri, URI prefix) {
		if (uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase(prefix.getScheme())) {
			return false;
		}
		if (uri.getHost() != null && prefix.getHost() != null) {
			if (!uri.getHost().equalsIgnoreCase(prefix.getHost()) || port(uri) != port(prefix)) {
				return false;
			}
		} else if (uri.getRawAuthority() == null ? prefix.getRawAuthority() != null
				: !uri.getRawAuthority().equalsIgnoreCase(prefix.getRawAuthority())) {
			return false;
		}
		String path = uri.getRawPath() == null ? "" : uri.getRawPath();
		String prefixPath = prefix.getRawPath() == null ? "" : prefix.getRawPath();
		return path.startsWith(prefixPath);
	}

	private static int port(URI uri) {
		return uri.getPort() < 0 ? defaultPort(uri.getScheme().toLowerCase(Locale.ENGLISH)) : uri.getPort();
	}

	private static int defaultPort(String scheme) {
		return "https".equals(scheme) ? 443 : "http".equals(scheme) ? 80 : -1;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return s; // a malformed escape is kept as it was sent
		}
	}
}
