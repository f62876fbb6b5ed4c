package com.ibm.team.integration.serviceability.common.logging;

import com.ibm.team.integration.serviceability.common.localization.IMessage;

/**
 * A named logger. Texts given without arguments are logged as they are; with arguments they are
 * {@link String#format} patterns, formatted only when the level is enabled. Message overloads log
 * the message's server string, then the developer text, then the stack trace.
 */
public interface ILog {

	boolean isDebugEnabled();

	void debug(String message);

	void debug(String format, Object... args);

	void info(String message);

	void warn(IMessage message);

	void warn(IMessage message, String developerMessage);

	void error(IMessage message, String developerMessage);

	void error(IMessage message, String developerMessage, Throwable t);

	void error(IMessage message, Throwable t, String developerMessage);

	void fatal(IMessage message, Throwable t);
}
