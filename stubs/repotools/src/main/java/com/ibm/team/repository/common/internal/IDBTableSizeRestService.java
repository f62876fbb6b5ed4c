// Stand-in replacement of the repository's table-size REST service interface: the client proxy a command gets from the client library.
package com.ibm.team.repository.common.internal;

import java.io.IOException;

import com.ibm.team.repository.common.model.DBTableSizeDTO;

public interface IDBTableSizeRestService {

	/** One row per database table, as the repository computes them. */
	DBTableSizeDTO[] getDBTableSizeStats() throws IOException;
}
