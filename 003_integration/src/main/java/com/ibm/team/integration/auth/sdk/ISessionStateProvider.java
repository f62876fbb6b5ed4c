package com.ibm.team.integration.auth.sdk;

import java.util.Date;

/**
 * Keeps the identity sessions, so that several application nodes can share them.
 * Set an instance as the servlet context attribute "session_state_provider"; the default keeps them in memory.
 */
public interface ISessionStateProvider {

	void setSessionState(String sessionCookieValue, String sessionState, Date expiryTime);

	String getSessionState(String sessionCookieValue);

	/** @return The removed state, or null. */
	String removeSessionState(String sessionCookieValue);

	void close();
}
