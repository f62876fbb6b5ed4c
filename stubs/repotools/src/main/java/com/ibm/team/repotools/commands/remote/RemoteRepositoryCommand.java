// Stand-in of the server administration tool that hosts remote commands: runs one command against a repository described by a data file.
package com.ibm.team.repotools.commands.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.ibm.team.repository.common.internal.IDBTableSizeRestService;
import com.ibm.team.repository.common.model.DBTableSizeDTO;

/**
 * Base of a command run by {@link #run(String, String, String)}. The repository is a properties file
 * the caller names ({@link #setDataFile(File)}):
 * <pre>
 * user.&lt;id&gt;.password = ...          the password that logs the user in
 * user.&lt;id&gt;.roles = JazzAdmins,...  the user's roles
 * tables = name,rows,dataBytes,indexBytes;...   the table-size rows the repository reports
 * tables.computeSeconds = 0           how long the repository computes them
 * </pre>
 * Messages go to standard output (errors to standard error) and to the log file; extra info to the log file only.
 */
public abstract class RemoteRepositoryCommand {

	/** Exit code when the command throws out of {@link #execute()} or the data file cannot be read. */
	public static final int RC_COMMAND_FAILED = 99;
	/** Connection timeout in seconds until a command sets another. */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 300;

	private File dataFile;
	private File logFile = new File("repotools.log");
	private Properties settings = new Properties();
	private String repositoryUrl;
	private String userId;
	private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

	public void setDataFile(File dataFile) {
		this.dataFile = dataFile;
	}

	public void setLogFile(File logFile) {
		this.logFile = logFile;
	}

	/** Logs in to the repository as the user, runs the command and returns its exit code. */
	public final int run(String repositoryUrl, String userId, String password) {
		this.repositoryUrl = repositoryUrl;
		this.userId = userId;
		this.connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
		services.clear();
		try {
			settings = new Properties();
			InputStream in = new FileInputStream(dataFile);
			try {
				settings.load(in);
			} finally {
				in.close();
			}
			logExtraInfo("Running " + getClass().getSimpleName() + " on '" + repositoryUrl + "' as '" + userId + "'.");
			String expected = settings.getProperty("user." + userId + ".password");
			if (expected != null && expected.equals(password)) {
				services.put(IDBTableSizeRestService.class, new TableSizeService());
			} else {
				logError("Could not log in to the '" + repositoryUrl + "' repository as '" + userId + "'.", null);
			}
			int rc = execute();
			logExtraInfo("Exit code " + rc + ".");
			return rc;
		} catch (Exception e) {
			logError("The command failed.", e);
			return RC_COMMAND_FAILED;
		}
	}

	protected abstract int execute() throws Exception;

	protected String getJazzPermissionsRequiredErrorMessage(String jazzUserId, String repositoryUrl) {
		return "The user '" + jazzUserId + "' does not have the JazzAdmins role in the '" + repositoryUrl + "' repository.";
	}

	/** True when the user has the JazzAdmins role; otherwise logs the permissions message and returns false. */
	protected boolean assertJazzAdmins(String operationDescription) {
		logExtraInfo("Checking the JazzAdmins role for: " + operationDescription);
		for (String role : settings.getProperty("user." + userId + ".roles", "").split(",")) {
			if (role.trim().equals("JazzAdmins")) {
				return true;
			}
		}
		logError(getJazzPermissionsRequiredErrorMessage(userId, repositoryUrl), null);
		return false;
	}

	/** The service proxy of the logged-in connection, or null when not logged in. */
	protected <T> T getServiceFromClientLibrary(Class<T> serviceInterface) {
		return serviceInterface.cast(services.get(serviceInterface));
	}

	/** Timeout in seconds for later calls through the service proxies. */
	protected void setConnectionTimeout(int seconds) {
		this.connectionTimeout = seconds;
	}

	protected void logInfo(String message) {
		System.out.println(message);
		log("INFO ", message);
	}

	protected void logExtraInfo(String message) {
		log("INFO ", message);
	}

	protected void logError(String message, Throwable t) {
		System.err.println(message + (t == null ? "" : ": " + t));
		if (t == null) {
			log("ERROR", message);
		} else {
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			log("ERROR", message + "\n" + trace.toString().trim());
		}
	}

	private void log(String level, String message) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		try {
			FileWriter out = new FileWriter(logFile, true);
			try {
				out.write(time + " " + level + " " + message + System.lineSeparator());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			System.err.println("Cannot write the log file " + logFile + ": " + e);
		}
	}

	/** The repository's table-size service, answering from the data file's rows. */
	private final class TableSizeService implements IDBTableSizeRestService {
		public DBTableSizeDTO[] getDBTableSizeStats() throws IOException {
			long needed = Long.parseLong(settings.getProperty("tables.computeSeconds", "0").trim());
			if (needed > connectionTimeout) {
				throw new SocketTimeoutException("Read timed out: the repository needs " + needed
						+ " s, the connection timeout is " + connectionTimeout + " s");
			}
			List<DBTableSizeDTO> rows = new ArrayList<DBTableSizeDTO>();
			for (String row : settings.getProperty("tables", "").split(";")) {
				if (row.trim().isEmpty()) {
					continue;
				}
				String[] f = row.split(",");
				try {
					if (f.length != 4) {
						throw new IllegalArgumentException("expected name,rows,dataBytes,indexBytes");
					}
					rows.add(new DBTableSizeDTO(f[0].trim(), Long.parseLong(f[1].trim()), Long.parseLong(f[2].trim()),
							Long.parseLong(f[3].trim())));
				} catch (IllegalArgumentException e) {
					throw new IOException("Bad table-size row '" + row.trim() + "' from the repository", e);
				}
			}
			return rows.toArray(new DBTableSizeDTO[rows.size()]);
		}
	}
}
