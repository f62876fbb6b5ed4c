package com.ibm.team.integration.auth.sdk;

/**
 * A client registration request failed; the error code tells why (for example "_registration_unauthorized").
 */
public class RegistrationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public RegistrationException(String devMessage, String errorCode, int status) {
		super(String.format("status %s, code \"%s\": %s", status, errorCode, devMessage));
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
