// Stand-in replacement of the repository's message binding utility: MessageFormat rules.
package com.ibm.team.repository.common.util;

import java.text.MessageFormat;

public final class NLS {

	private NLS() {
	}

	/** Binds {0} to binding and {1}, {2}... to the elements of bindings; '' prints as '. */
	public static String bind(String message, Object binding, Object[] bindings) {
		int extra = bindings == null ? 0 : bindings.length;
		Object[] all = new Object[1 + extra];
		all[0] = binding;
		if (extra > 0) {
			System.arraycopy(bindings, 0, all, 1, extra);
		}
		return MessageFormat.format(message, all);
	}
}
