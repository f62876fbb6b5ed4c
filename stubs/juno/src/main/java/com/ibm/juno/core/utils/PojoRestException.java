// Stand-in replacement of the outside library class com.ibm.juno.core.utils.PojoRestException.
package com.ibm.juno.core.utils;

/**
 * A path into a value could not be followed; carries the HTTP status to answer.
 */
public class PojoRestException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int status;

	/**
	 * @param status The HTTP status, such as 404.
	 * @param msg The message.
	 */
	public PojoRestException(int status, String msg) {
		super(msg);
		this.status = status;
	}

	/**
	 * @return The HTTP status.
	 */
	public int getStatus() {
		return status;
	}
}
