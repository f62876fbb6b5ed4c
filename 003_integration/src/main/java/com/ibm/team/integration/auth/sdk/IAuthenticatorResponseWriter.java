package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.core.common.json.IJSONSerializable;
import com.ibm.team.integration.serviceability.common.localization.IMessage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the authenticator's responses.
 */
public interface IAuthenticatorResponseWriter {

	void serializeJsonResponse(HttpServletResponse response, int status, IJSONSerializable responseBody) throws IOException;

	/** Writes an error in the content type the request accepts. */
	void sendError(HttpServletRequest request, HttpServletResponse response, int status, String code, String message, String messageExplanation, String messageUserAction);

	void sendError(HttpServletResponse response, String contentType, String charset, int status, String code, String message, String messageExplanation, String messageUserAction);

	/** Writes an error with the localized texts of the message. */
	void sendError(HttpServletRequest request, HttpServletResponse response, IMessage message, int status, String errorCode);
}
