/*
 * Lists database table size statistics for a repository, but only for a user in the JazzAdmins
 * role. It fetches the rows from a REST service, formats them as a table, and writes that table to
 * the log. Each outcome is reported as a distinct exit code.
 */
package com.ibm.team.repotools.commands.remote.stats.internal;

import com.ibm.team.repository.common.internal.IDBTableSizeRestService;
import com.ibm.team.repository.common.internal.util.DBTableSizeStringBuilder;
import com.ibm.team.repository.common.model.DBTableSizeDTO;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repotools.commands.remote.RemoteRepositoryCommand;

public class ListItemStatsCommand extends RemoteRepositoryCommand {

	/**
	 * Exit codes are 0 for success, 1 when the role check fails, and these two for a missing
	 * service or a failed computation.
	 */
	public static final int RC_NOT_LOGGED_IN = 2;
	public static final int RC_ERROR_COMPUTING_ITEM_STATS = 3;

	@Override
	protected String getJazzPermissionsRequiredErrorMessage(String jazzUserId, String repositoryUrl) {
		String errorFormat = "The user ''{0}'' does not have the JazzAdmins role in the ''{1}'' repository. The JazzAdmins role is required to list the item statistics.";
		return NLS.bind(errorFormat, jazzUserId, new Object[] { repositoryUrl });
	}

	@Override
	protected int execute() throws Exception {
		boolean isJazzAdmin = assertJazzAdmins("List item statistics.");
		if (!isJazzAdmin) {
			return 1;
		}	
		
		IDBTableSizeRestService tableSizeRestService = getServiceFromClientLibrary(IDBTableSizeRestService.class);
		if (tableSizeRestService == null) {
			// A null service is reported as not logged in.
			return RC_NOT_LOGGED_IN;
		}
		
		try {
			logInfo("Starting computation of item statistics.  This can take a long time.");
			// The timeout is raised before the server call because the computation can run long.
			setConnectionTimeout(36000);
			DBTableSizeDTO[] rows = tableSizeRestService.getDBTableSizeStats();
			String result = DBTableSizeStringBuilder.buildTableString(rows);
			// The full table goes only to the extra-info log, and the next message points the user
			// there.
			logExtraInfo("\n" + result);
			logInfo("Item statistics computation successful.  See log file for results.");
			return 0;
		} catch (Throwable t) {
			String errorMessage = "Error computing item stats"; //$NON-NLS-1$
			logError(errorMessage, t);
			return RC_ERROR_COMPUTING_ITEM_STATS;
		}       
	}

}
