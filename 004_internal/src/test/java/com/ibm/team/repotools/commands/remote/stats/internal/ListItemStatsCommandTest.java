/*
 * Runs ListItemStatsCommand against a data file holding both the user list and the table figures,
 * then checks its return code and the log file it writes. run() creates a fresh data file per call
 * in a temporary folder and always points the log at repotools.log there. log() reads that file
 * back as UTF-8, while the data file is written in ISO-8859-1.
 */
package com.ibm.team.repotools.commands.remote.stats.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListItemStatsCommandTest {

	private static final String URL = "https://localhost:9443/app1";
	/**
	 * Each user has a password and a comma-separated role list, and only alice holds JazzAdmins.
	 */
	private static final String USERS = "user.alice.password=pw\nuser.alice.roles=JazzUsers,JazzAdmins\n"
			+ "user.bob.password=pw\nuser.bob.roles=JazzUsers\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File log;

	private int run(String data, String user, String password) throws IOException {
		File dataFile = tmp.newFile();
		// The users are prepended so each test supplies only its table lines.
		Files.write(dataFile.toPath(), (USERS + data).getBytes(StandardCharsets.ISO_8859_1));
		log = new File(tmp.getRoot(), "repotools.log");
		ListItemStatsCommand command = new ListItemStatsCommand();
		command.setDataFile(dataFile);
		command.setLogFile(log);
		return command.run(URL, user, password);
	}

	private String log() throws IOException {
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void adminGetsTheTableInTheLog() throws IOException {
		// 2 h of server-side computation: only within reach because the command raises the timeout
		String data = "tables.computeSeconds=7200\ntables=REPOSITORY.ITEM_STATES,1200,10485760,2097152;"
				+ "REPOSITORY.CONTENT_STORAGE,35,1536,512\n";
		assertEquals(0, run(data, "alice", "pw"));
		String log = log();
		// The byte columns are scaled by 1024, so 10485760 shows as 10.0 MB, 2097152 as 2.0 MB and
		// their sum as 12.0 MB, and likewise 1536 and 512 as 1.5 KB, 512 B and 2.0 KB.
		assertTrue(log, log.contains("REPOSITORY.ITEM_STATES     | 1,200 |   10.0 MB |     2.0 MB |    12.0 MB"));
		assertTrue(log, log.contains("REPOSITORY.CONTENT_STORAGE |    35 |    1.5 KB |      512 B |     2.0 KB"));
		// The totals row counts 2 tables and 1200 + 35 = 1,235 rows, and the extra 1536 bytes
		// leave the size still showing as 10.0 MB.
		assertTrue(log, log.contains("2 tables                   | 1,235 |   10.0 MB |     2.0 MB |    12.0 MB"));
		assertTrue(log, log.contains("Item statistics computation successful."));
	}

	@Test
	public void userWithoutJazzAdminsGetsOneAndThePermissionsMessage() throws IOException {
		// The role check fails before any computation starts, and the command returns 1.
		assertEquals(1, run("tables=T,1,1,1\n", "bob", "pw"));
		String log = log();
		assertTrue(log, log.contains("The user 'bob' does not have the JazzAdmins role in the '" + URL + "' repository."));
		assertFalse(log, log.contains("Starting computation"));
	}

	@Test
	public void noServiceWhenNotLoggedInGivesTwo() throws IOException {
		// A wrong password makes the login fail, so the computation never starts.
		assertEquals(ListItemStatsCommand.RC_NOT_LOGGED_IN, run("tables=T,1,1,1\n", "alice", "wrong"));
		assertFalse(log(), log().contains("Starting computation"));
	}

	@Test
	public void failingServiceGivesThreeAndLogsTheError() throws IOException {
		// The x in a size column makes parsing fail, and the exception text is logged under the
		// error message.
		assertEquals(ListItemStatsCommand.RC_ERROR_COMPUTING_ITEM_STATS, run("tables=T,1,x,1\n", "alice", "pw"));
		String log = log();
		assertTrue(log, log.contains("ERROR Error computing item stats\njava.io.IOException: Bad table-size row 'T,1,x,1'"));
		assertFalse(log, log.contains("successful"));
	}
}
