package com.ibm.juno.microservice.oidc;

/**
 * Checked exception of the OIDC services: a failed client registration action or an authorization
 * server configuration problem that is not reported as a status.
 */
public class OidcException extends Exception {

	private static final long serialVersionUID = 1L;

	public OidcException(String message) {
		super(message);
	}

	public OidcException(Throwable cause) {
		super(cause);
	}

	public OidcException(String message, Throwable cause) {
		super(message, cause);
	}
}
