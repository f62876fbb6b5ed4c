package com.ibm.team.integration.serviceability.common.localization;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Messages read from a properties resource bundle. A key's text is a {@link MessageFormat} pattern
 * ({0} for the first argument); the optional keys KEY.explanation and KEY.useraction hold the
 * explanation and the user action. A missing bundle or key never throws: the key itself is used.
 */
public class MessageBundle {

	private static final String EXPLANATION = ".explanation";
	private static final String USER_ACTION = ".useraction";

	private final String baseName;
	private final ClassLoader loader;

	/**
	 * @param baseName the bundle's base name, such as com.example.nls.messages
	 * @param anchor a class whose class loader holds the bundle
	 */
	public MessageBundle(String baseName, Class<?> anchor) {
		this.baseName = baseName;
		this.loader = anchor.getClassLoader();
	}

	public IMessage message(String key, Object... args) {
		return new Message(key, args == null ? new Object[0] : args.clone());
	}

	/** The formatted text of key + suffix in the locale, or null when the bundle lacks it. */
	String text(String key, Locale locale, Object[] args) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		String pattern;
		try {
			pattern = ResourceBundle.getBundle(baseName, locale, loader).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
		try {
			return new MessageFormat(pattern, locale).format(args);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}

	private final class Message implements IMessage {
		private final String key;
		private final Object[] args;

		Message(String key, Object[] args) {
			this.key = key;
			this.args = args;
		}

		@Override
		public String getServerString() {
			return nonBlank(text(key, Locale.getDefault(), args));
		}

		@Override
		public String getClientString(HttpServletRequest request) {
			return nonBlank(text(key, locale(request), args));
		}

		@Override
		public String getClientStringExplanation(HttpServletRequest request) {
			return text(key + EXPLANATION, locale(request), args);
		}

		@Override
		public String getClientStringUserAction(HttpServletRequest request) {
			return text(key + USER_ACTION, locale(request), args);
		}

		private Locale locale(HttpServletRequest request) {
			return request == null ? null : request.getLocale();
		}

		private String nonBlank(String text) {
			return (text == null || text.trim().length() == 0) ? key : text;
		}
	}
}
