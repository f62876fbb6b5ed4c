/*
 * Wraps a java.util.logging Logger named after a class or a given name, and sends every level
 * method through log(), which checks the level and writes the text unformatted. Message overloads
 * take the message's server string and append the developer text after one space; debug is FINE,
 * and both error and fatal are SEVERE.
 */
package com.ibm.team.integration.serviceability.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.ibm.team.integration.serviceability.common.localization.IMessage;

/**
 * {@link ILog} on java.util.logging: debug is FINE, fatal is SEVERE.
 */
public final class Log implements ILog {

	private final Logger logger;

	/**
	 * Logger.getLogger returns one shared logger per name, so every Log built with the same name
	 * shares its level and handlers.
	 */
	private Log(String name) {
		this.logger = Logger.getLogger(name);
	}

	public static ILog getLogger(Class<?> c) {
		return new Log(c.getName());
	}

	public static ILog getLogger(String name) {
		return new Log(name);
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	@Override
	public void debug(String message) {
		log(Level.FINE, message, null);
	}

	@Override
	public void debug(String format, Object... args) {
		if (isDebugEnabled()) {
			// The pattern is formatted only after the FINE check, so a debug call that is switched
			// off never pays for String.format.
			log(Level.FINE, String.format(format, args), null);
		}
	}

	@Override
	public void info(String message) {
		log(Level.INFO, message, null);
	}

	@Override
	public void warn(IMessage message) {
		log(Level.WARNING, text(message, null), null);
	}

	@Override
	public void warn(IMessage message, String developerMessage) {
		log(Level.WARNING, text(message, developerMessage), null);
	}

	@Override
	public void error(IMessage message, String developerMessage) {
		log(Level.SEVERE, text(message, developerMessage), null);
	}

	@Override
	public void error(IMessage message, String developerMessage, Throwable t) {
		log(Level.SEVERE, text(message, developerMessage), t);
	}

	@Override
	public void error(IMessage message, Throwable t, String developerMessage) {
		log(Level.SEVERE, text(message, developerMessage), t);
	}

	@Override
	public void fatal(IMessage message, Throwable t) {
		// java.util.logging has no level above SEVERE, so this prefix is the only thing that sets
		// fatal entries apart from errors.
		log(Level.SEVERE, "FATAL: " + text(message, null), t);
	}

	private void log(Level level, String text, Throwable t) {
		// logp with no parameters keeps the text verbatim (no {0} or % formatting).
		if (logger.isLoggable(level)) {
			logger.logp(level, logger.getName(), null, text, t);
		}
	}

	private static String text(IMessage message, String developerMessage) {
		String text = message == null ? "" : message.getServerString();
		return developerMessage == null ? text : text + " " + developerMessage;
	}
}
