package com.ibm.juno.server;

/**
 * Exception thrown to end a REST request with an HTTP status and a message.
 */
public class RestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int status;

	/**
	 * Constructor.
	 * @param status The HTTP status of the response.
	 * @param msg The message, a {@link String#format(String, Object...)} pattern when args are given.
	 * @param args The message arguments.
	 */
	public RestException(int status, String msg, Object... args) {
		this(status, null, msg, args);
	}

	/**
	 * Constructor.
	 * @param status The HTTP status of the response.
	 * @param cause The cause.
	 * @param msg The message, a {@link String#format(String, Object...)} pattern when args are given.
	 * @param args The message arguments.
	 */
	public RestException(int status, Throwable cause, String msg, Object... args) {
		super(args.length == 0 ? msg : String.format(msg, args), cause);
		this.status = status;
	}

	/**
	 * Constructor.
	 * @param status The HTTP status of the response.
	 * @param cause The cause, whose message becomes the message.
	 */
	public RestException(int status, Throwable cause) {
		this(status, cause, cause.getMessage());
	}

	/**
	 * @return The HTTP status of the response.
	 */
	public int getStatus() {
		return status;
	}
}
