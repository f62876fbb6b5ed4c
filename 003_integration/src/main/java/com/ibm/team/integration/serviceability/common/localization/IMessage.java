package com.ibm.team.integration.serviceability.common.localization;

import javax.servlet.http.HttpServletRequest;

/**
 * A message from a {@link MessageBundle}, resolved for the server log or for a client's locale.
 */
public interface IMessage {

	/** The message text in the server's default locale, for logs. */
	String getServerString();

	/** The message text in the request's locale; never null or blank. */
	String getClientString(HttpServletRequest request);

	/** The explanation of the message in the request's locale, or null if it has none. */
	String getClientStringExplanation(HttpServletRequest request);

	/** The action the user can take, in the request's locale, or null if there is none. */
	String getClientStringUserAction(HttpServletRequest request);
}
