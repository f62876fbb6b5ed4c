// Stand-in replacement of the outside library class com.ibm.juno.core.SerializeException.
package com.ibm.juno.core;

/**
 * A value could not be serialized.
 */
public class SerializeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param msg The message.
	 * @param cause The cause, or null.
	 */
	public SerializeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
