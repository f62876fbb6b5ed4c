package com.ibm.team.integration.core.common.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import com.ibm.team.integration.core.common.http.error.HttpNotAcceptableException;

/**
 * Helpers reading servlet request headers.
 */
public final class ServletRequestUtil {

	private ServletRequestUtil() {
	}

	/**
	 * Negotiates a response content type from the request's Accept header (media ranges, type/*,
	 * *&#47;* and q values). The best quality wins; ties go to the more specific range, then to the
	 * range named first, then to the default type.
	 * @param supported the bare content types the caller can produce
	 * @param defaultType the type used when the request has no Accept header or accepts anything
	 * @return one of the supported types, exactly as it is spelt in the set, or defaultType
	 * @throws HttpNotAcceptableException when the request accepts none of the supported types
	 */
	public static String getAcceptableContentType(HttpServletRequest request, Set<String> supported, String defaultType)
			throws HttpNotAcceptableException {
		String accept = request.getHeader("Accept");
		if (accept == null || accept.trim().length() == 0) {
			return defaultType;
		}
		List<String[]> ranges = new ArrayList<String[]>(); // {type, subtype, q}
		for (String element : accept.split(",")) {
			String[] parts = element.split(";");
			String range = parts[0].trim().toLowerCase(Locale.ENGLISH);
			if (range.length() == 0) {
				continue;
			}
			if (range.equals("*")) {
				range = "*/*";
			}
			int slash = range.indexOf('/');
			if (slash <= 0 || slash == range.length() - 1) {
				continue; // not a media range
			}
			String q = "1";
			for (int i = 1; i < parts.length; i++) {
				String param = parts[i].trim();
				if (param.toLowerCase(Locale.ENGLISH).startsWith("q=")) {
					q = param.substring(2).trim();
				}
			}
			ranges.add(new String[] { range.substring(0, slash), range.substring(slash + 1), q });
		}

		// The default type is tried first, so it wins ties; the others in a fixed order.
		List<String> candidates = new ArrayList<String>();
		if (defaultType != null && supported.contains(defaultType)) {
			candidates.add(defaultType);
		}
		for (String type : new TreeSet<String>(supported)) {
			if (!type.equals(defaultType)) {
				candidates.add(type);
			}
		}

		String best = null;
		double bestQ = 0;
		int bestSpecificity = -1;
		int bestIndex = Integer.MAX_VALUE;
		for (String candidate : candidates) {
			String lower = candidate.toLowerCase(Locale.ENGLISH);
			int slash = lower.indexOf('/');
			String type = slash < 0 ? lower : lower.substring(0, slash);
			String subtype = slash < 0 ? "" : lower.substring(slash + 1);
			// The most specific range that matches decides the candidate's quality.
			int specificity = -1;
			int index = -1;
			double q = 0;
			for (int i = 0; i < ranges.size(); i++) {
				String[] r = ranges.get(i);
				int s;
				if (r[0].equals(type) && r[1].equals(subtype)) {
					s = 2;
				} else if (r[0].equals(type) && r[1].equals("*")) {
					s = 1;
				} else if (r[0].equals("*") && r[1].equals("*")) {
					s = 0;
				} else {
					continue;
				}
				if (s > specificity) {
					specificity = s;
					index = i;
					q = quality(r[2]);
				}
			}
			if (q <= 0) {
				continue;
			}
			if (q > bestQ || (q == bestQ && (specificity > bestSpecificity
					|| (specificity == bestSpecificity && index < bestIndex)))) {
				best = candidate;
				bestQ = q;
				bestSpecificity = specificity;
				bestIndex = index;
			}
		}
		if (best == null) {
			throw new HttpNotAcceptableException();
		}
		return best;
	}

	private static double quality(String q) {
		try {
			double value = Double.parseDouble(q);
			return value > 1 ? 1 : value;
		} catch (NumberFormatException e) {
			return 0; // a range with an unreadable quality is not taken
		}
	}
}
