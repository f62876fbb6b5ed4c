// Stand-in replacement of the outside library class com.ibm.juno.core.parser.ParseException.
package com.ibm.juno.core.parser;

/**
 * Input could not be parsed or converted to the wanted type.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param msg The message.
	 * @param cause The cause, or null.
	 */
	public ParseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
