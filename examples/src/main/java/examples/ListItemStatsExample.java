package examples;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.ibm.team.repotools.commands.remote.stats.internal.ListItemStatsCommand;

/**
 * Runs the item statistics command through the repotools stand-in and shows its log file.
 * Arguments: dataFile repositoryUrl user password [logFile], e.g.
 * examples/listitemstats.properties https://localhost:9443/app1 alice alice-pw
 * (bob is not a JazzAdmin: exit code 1; a wrong password: not logged in, exit code 2).
 */
public class ListItemStatsExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Usage: ListItemStatsExample dataFile repositoryUrl user password [logFile]");
			System.exit(64);
		}
		File log = new File(args.length > 4 ? args[4] : "listitemstats.log");
		Files.deleteIfExists(log.toPath());
		ListItemStatsCommand command = new ListItemStatsCommand();
		command.setDataFile(new File(args[0]));
		command.setLogFile(log);
		int rc = command.run(args[1], args[2], args[3]);
		System.out.println("Exit code " + rc + ". Log file " + log.getAbsolutePath() + ":");
		System.out.print(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
		System.exit(rc);
	}
}
