package com.ibm.team.integration.core.common.json;

import java.io.IOException;
import java.io.Writer;

/**
 * A value that can write itself as JSON text; toString() gives the same JSON.
 */
public interface IJSONSerializable {

	/**
	 * Writes this value as JSON and flushes the writer, which stays open.
	 * @param verbose accepted for callers that ask for readable output; the JSON written is the same.
	 */
	void serialize(Writer w, boolean verbose) throws IOException;
}
