/*
 * Drives data collector services against an ElmServer that serves beans.json, then checks their
 * REST answers, the CSV files, the thread dump logs and the errors that bad conditions raise.
 * setUp writes the files the services read and starts one enabled and one disabled service, which
 * every test shares until tearDown. The tests run in name order, and later ones count rows that
 * earlier ones left, so test4 relies on the samples of test1 and test3. The helpers write configs,
 * poll with await until files reach a state, and read HTTP answers, CSV records and files as
 * UTF-8.
 */
package com.ibm.team.serviceability.mxbean.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONValue;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import elmserver.ElmServer;

/**
 * The data collector, through its resources served by the microservice, against the application server
 * stand-in serving /app1 and /app2. Runs in target/test-run (see the pom), in the order of the method names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataCollectionTest {

	/**
	 * Fully qualified class names, joined into the "resources" line of each config; the test5 and
	 * test6 configs list MX alone.
	 */
	private static final String MX = MxBeansDataCollectorResource.class.getName();
	private static final String ATR = AsyncTaskRecorderResource.class.getName();
	/**
	 * Shared by all tests and stopped in tearDown; base and disabledBase carry the loopback port
	 * each service chose, since every config asks for port 0.
	 */
	private static ElmServer elm;
	private static MxBeanDataCollectorService service, disabled;
	private static String base, disabledBase;

	@BeforeClass
	public static void setUp() throws Exception {
		// Clears the output of earlier runs so that the row counts in csv() and the log records of
		// test7 start from nothing.
		delete(new File("csv"));
		delete(new File("csv5"));
		delete(new File("logs"));
		new File("resource").mkdirs();
		// Taken from the basedir property, or from two folders up when it is unset, into resource/
		// below the working folder.
		Files.copy(new File(System.getProperty("basedir", "../.."), "resource/log4j2.properties").toPath(),
				new File("resource/log4j2.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// beans.json must exist before ElmServer.start reads it; 1520 and 4310 are the GC baseline
		// that test4 measures its interval against.
		writeBeans(1520, 4310);
		// /app10 is served from the start, but only the test5 config lists it.
		elm = ElmServer.start(0, new File("beans.json"), "admin:pw", "/app1", "/app2", "/app10");
		// asyncTask.cfg is rewritten between the two starts so that the second service starts with
		// EnableThreadRecorder false, as test7 expects of it.
		write("asyncTask.cfg", asyncCfg("true"));
		// C1 (ThreadCount > 100) holds for both Threading beans (212 and 150), C2 for neither, C3
		// (PeakThreadCount != 0) for both (240 and 5), so (C1) AND (C2 OR C3) keeps both beans and
		// test1 sees four Domain1 rows.
		service = start("mxbean.cfg", cfg("OnPrem", "true", MX + ", " + ATR, "", "(C1) AND (C2 OR C3)"));
		base = "http://127.0.0.1:" + service.getPort();
		write("asyncTask.cfg", asyncCfg("false"));
		// EnableMBeanCollection false: test3 and test7 expect this service to refuse to start
		// either task.
		disabled = start("disabled.cfg", cfg("OnPrem", "false", MX + ", " + ATR, "", "(C1)"));
		disabledBase = "http://127.0.0.1:" + disabled.getPort();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		service.stop();
		disabled.stop();
		elm.stop();
	}

	@Test
	public void test1_scheduledCollectionAppendsOneRowPerServerAndBean() throws Exception {
		// 5 records = the header plus two servers times two Threading beans; record 0 is the
		// header.
		List<CSVRecord> rows = csv("csv", "Domain1(java.lang)", 5);
		List<String> header = rows.get(0).toList();
		assertEquals(Arrays.asList("ObjectName", "HostName", "ContextRoot", "NodeId", "KibanaIndex"), header.subList(0, 5));
		List<String> names = new ArrayList<String>(header.subList(5, header.size()));
		Collections.sort(names); // the two beans list their attributes in other orders: each name once, as it is
		assertEquals(Arrays.asList("PeakThreadCount", "ThreadCount"), names);
		assertEquals(5, rows.size());
		List<String> contextRoots = new ArrayList<String>();
		for (CSVRecord row : rows.subList(1, 5)) {
			boolean extra = row.get(0).endsWith(";name=extra");
			// The CSV holds the object name with its comma turned into a semicolon, as the
			// endsWith check shows; the extra bean has ThreadCount 150 and PeakThreadCount 5, the
			// other 212 and 240.
			assertEquals(Arrays.asList("127.0.0.1", "n1", "inst", extra ? "150" : "212", extra ? "5" : "240"), Arrays.asList(row.get(1),
					row.get(3), row.get(4), row.get(header.indexOf("ThreadCount")), row.get(header.indexOf("PeakThreadCount"))));
			contextRoots.add(row.get(2));
		}
		// Sorted because the test does not fix the order in which the servers' rows arrive.
		Collections.sort(contextRoots);
		assertEquals(Arrays.asList("/app1", "/app1", "/app2", "/app2"), contextRoots);
		// 3 records = the header plus the single GC bean of each of the two servers.
		assertEquals(3, csv("csv", "Domain2(java.lang)", 3).size());
	}

	@Test
	public void test2_getAnswersDomain1OfEveryServerAsJsonAndXml() throws Exception {
		// Without an Accept header the answer is JSON: one map per server, keyed by object name;
		// index 0 is /app1, the first server of the config.
		List<?> servers = (List<?>) JSONValue.parse(get(base + "/mxbeansdc", null));
		assertEquals(2, servers.size());
		Map<?, ?> app1 = (Map<?, ?>) ((Map<?, ?>) servers.get(0)).get("java.lang:type=Threading");
		assertEquals("/app1", app1.get("contextRoot"));
		assertEquals(212, ((Map<?, ?>) app1.get("attrMap")).get("ThreadCount"));
		assertEquals("/app2", ((Map<?, ?>) ((Map<?, ?>) servers.get(1)).get("java.lang:type=Threading")).get("contextRoot"));
		String xml = get(base + "/mxbeansdc", "text/xml");
		assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<contextRoot>/app2</contextRoot>"));
	}

	@Test
	public void test3_statusStopAndStartOfTheCollection() throws Exception {
		// Each message depends on the state the call before left, so the order matters; the
		// collection ends up running again, which test4 needs.
		String mx = base + "/mxbeansdc/";
		assertEquals("MBean Data Collector Service is running", str(mx + "getStatus"));
		assertEquals("MBean Data Collector Service stopped", str(mx + "stopDataCollection"));
		assertEquals("MBean Data Collector Service already stopped", str(mx + "stopDataCollection"));
		assertEquals("MBean Data Collector Service is stopped", str(mx + "getStatus"));
		assertEquals("MBean Data Collector Service started", str(mx + "startDataCollection"));
		assertEquals("MBean Data Collector Service already started", str(mx + "startDataCollection"));
		assertEquals("MBean Data Collector Service is running", str(mx + "getStatus"));
		// The disabled service refuses the start, and its GET lists no server.
		assertTrue(str(disabledBase + "/mxbeansdc/startDataCollection").startsWith("MBean Data Collector Service cannot be started"));
		assertEquals(0, ((List<?>) JSONValue.parse(get(disabledBase + "/mxbeansdc", null))).size());
	}

	@Test
	public void test4_gcDomainAddsTheIntervalColumnsFromThePreviousSample() throws Exception {
		// Waiting for 5 records (the header, test1's two samples and the two of test3's restart)
		// keeps the new beans.json values out of those rows.
		csv("csv", "Domain2(java.lang)", 5); // the samples of test1 and of test3's restart
		// CollectionCount rises by 5 (1520 to 1525) and CollectionTime by 50 (4310 to 4360).
		writeBeans(1525, 4360);
		// Domain2's interval is 3600 s, so the test expects the restart, not the schedule, to take
		// the next sample.
		str(base + "/mxbeansdc/stopDataCollection");
		str(base + "/mxbeansdc/startDataCollection");
		List<CSVRecord> rows = csv("csv", "Domain2(java.lang)", 7);
		List<String> header = rows.get(0).toList();
		// Records 5 and 6 are the new samples: 5 collections and 50 of collection time give an
		// average of 50 / 5 = 10.0.
		for (CSVRecord row : rows.subList(5, 7)) {
			assertEquals("1525", row.get(header.indexOf("CollectionCount")));
			assertEquals("5", row.get(header.indexOf("Gc count in interval")));
			assertEquals("50", row.get(header.indexOf("Gc collection time in interval")));
			assertEquals("10.0", row.get(header.indexOf("Gc average collection time in interval")));
		}
	}

	@Test
	public void test5_domainConditionsSelectTheBeansAndBadOnesStopTheStart() throws Exception {
		// C4 holds only for the extra bean, C1 for both, C2 for neither: the Threading bean of test1 is dropped, and
		// operators out of place, (C4 OR C1) AND C2, would drop both. /app1 collects from itself alone, not from /app10 too.
		MxBeanDataCollectorService s = start("filter.cfg", cfg("OnPrem", "true", MX, "C4 = PeakThreadCount,,<,100", "(C4) AND (C1 OR C2)")
				.replace("csvFileLocation = csv", "csvFileLocation = csv5").replace("[MxBeanDomain]", elm.url("/app10") + " = admin:pw\n[MxBeanDomain]"));
		// This service has its own folder csv5 and the extra server /app10, so its rows stay apart
		// from those of the shared service.
		try {
			List<?> servers = (List<?>) JSONValue.parse(get("http://127.0.0.1:" + s.getPort() + "/mxbeansdc", null));
			// /app1, /app2 and /app10 each answer with only the extra bean: PeakThreadCount 5 <
			// 100 meets C4 and ThreadCount 150 > 100 meets C1.
			assertEquals(3, servers.size());
			for (Object server : servers)
				assertEquals(Collections.singleton("java.lang:type=Threading,name=extra"), ((Map<?, ?>) server).keySet());
			List<CSVRecord> rows = csv("csv5", "Domain1(java.lang)", 7); // this GET's and the scheduled run's rows
			// 7 = the header plus three servers times one bean times two collections.
			assertEquals(7, rows.size());
			for (CSVRecord row : rows.subList(1, rows.size()))
				assertEquals("java.lang:type=Threading;name=extra", row.get(0));
		} finally {
			// Stopped in finally so that a failed assert leaves no service running.
			s.stop();
		}
		// Each entry holds an extra condition line, the Domain1 expression and a message expected
		// in the cause chain: an unclosed parenthesis, the undefined C9, and "=>", which is not
		// one of AttributeFilter's six operators.
		String[][] bad = {
				{"", "(C1 AND (C2)", "Please provide a valid condition expression in the config file for domain : Domain1"},
				{"", "(C1) OR (C9)", "Please provide a valid condition for domain : Domain1 in the config file"},
				{"C4 = ThreadCount,,=>,1", "(C1)", "Please provide a valid condition for C4 in the config file"}};
		for (String[] b : bad) {
			try {
				// stop() runs only if the start wrongly succeeds; fail then throws an
				// AssertionError, an Error that catch (Exception) lets through.
				start("bad.cfg", cfg("OnPrem", "true", MX, b[0], b[1])).stop();
				fail(b[1]);
			} catch (Exception e) {
				String messages = "";
				// Walks the causes because the expected message may sit in a wrapped exception.
				for (Throwable t = e; t != null; t = t.getCause())
					messages += t.getMessage() + "\n";
				assertTrue(messages, messages.contains(b[2]));
			}
		}
	}

	@Test
	public void test6_saasAddsInstanceAndEnvironmentAndWritesNoCsv() throws Exception {
		// A fresh folder, so the final check for a csv folder cannot see old output.
		File dir = new File("saas");
		delete(dir);
		dir.mkdirs();
		write("saas/saas.cfg", cfg("SAAS", "true", MX, "", "(C1)"));
		// The child runs in saas/, so relative class path entries are made absolute to still
		// resolve from there.
		List<String> classPath = new ArrayList<String>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			classPath.add(new File(entry).getAbsolutePath());
		final File out = new File(dir, "out.txt");
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				String.join(File.pathSeparator, classPath), MxBeanDataCollectorService.class.getName(), "saas.cfg")
				.directory(dir).redirectErrorStream(true).redirectOutput(out);
		// The instanceId and environment asserts below show that the SAAS service takes these
		// values from the environment.
		pb.environment().put("serverCount", "2");
		pb.environment().put("server0", elm.url("/app1"));
		pb.environment().put("server1", elm.url("/app2"));
		pb.environment().put("Userdetails", "admin:pw");
		pb.environment().put("DOMAIN", "java.lang:type=Threading");
		pb.environment().put("INSTANCEID", "i-7");
		pb.environment().put("ENVIRONMENT", "test");
		final Process p = pb.start();
		try {
			// The child prints the port it chose; the poll fails at once with the child's output
			// if the child has already exited.
			final Pattern listening = Pattern.compile("listening on port (\\d+)");
			await(new Callable<Boolean>() {
				public Boolean call() throws IOException {
					if (!p.isAlive())
						fail(read(out));
					return out.exists() && listening.matcher(read(out)).find();
				}
			});
			Matcher m = listening.matcher(read(out));
			m.find();
			List<?> beans = (List<?>) JSONValue.parse(get("http://127.0.0.1:" + m.group(1) + "/mxbeansdc", null));
			// 4 = two servers times the two object names that start with java.lang:type=Threading.
			assertEquals(4, beans.size());
			for (Object bean : beans) {
				assertTrue(((Map<?, ?>) bean).get("objectName").toString().startsWith("java.lang:type=Threading"));
				assertEquals("i-7", ((Map<?, ?>) bean).get("instanceId"));
				assertEquals("test", ((Map<?, ?>) bean).get("environment"));
			}
			assertFalse(new File(dir, "csv").exists());
		} finally {
			// waitFor lets the child finish exiting before the test returns.
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	public void test7_threadDumpRecorderLogsOneJsonRecordPerServerInItsOwnFile() throws Exception {
		final File app1Log = new File("logs/inst/127.0.0.1/app1/threadDump.log");
		for (final File log : new File[] {app1Log, new File("logs/inst/127.0.0.1/app2/threadDump.log")}) {
			await(new Callable<Boolean>() {
				public Boolean call() throws IOException {
					// Waiting for a final newline means the first line is a complete JSON record
					// before it is parsed.
					return log.exists() && read(log).endsWith("\n");
				}
			});
			Map<?, ?> record = (Map<?, ?>) JSONValue.parse(read(log).split("\n")[0]);
			assertEquals("inst", record.get("instance"));
			assertEquals("/" + log.getParentFile().getName(), record.get("appContext"));
			assertFalse(((List<?>) ((Map<?, ?>) record.get("threadDump")).get("threads")).isEmpty());
		}
		String atr = base + "/asynctaskrec/";
		assertTrue(str(atr).startsWith("Click on SERVICESTATUS"));
		assertEquals("Asynchronous Task Recorder is running", str(atr + "getStatus"));
		assertEquals("Asynchronous Task Recorder Stopped", str(atr + "stopRecorder"));
		assertEquals("Asynchronous Task Recorder is already stopped", str(atr + "stopRecorder"));
		assertEquals("Asynchronous Task Recorder is stopped", str(atr + "getStatus"));
		// The count before the restart: the wait below passes only once startRecorder has added at
		// least one record, which asyncCfg's interval of 1 lets come soon.
		final int records = read(app1Log).split("\n").length;
		assertEquals("Asynchronous Task Recorder Started", str(atr + "startRecorder"));
		assertEquals("Asynchronous Task Recorder is already started", str(atr + "startRecorder"));
		await(new Callable<Boolean>() {
			public Boolean call() throws IOException {
				return read(app1Log).split("\n").length > records;
			}
		});
		assertTrue(str(disabledBase + "/asynctaskrec/startRecorder").startsWith("Asynchronous Task Recorder cannot be started"));
	}

	/**
	 * The condition line is appended after C1 to C3 even when empty; "csvFileLocation = csv" is
	 * the exact text that test5 replaces.
	 */
	private static String cfg(String env, String enabled, String resources, String condition, String expression) {
		return "envConfig = " + env + "\n[REST]\nresources = " + resources + "\nport = 0\nhost = 127.0.0.1\n"
				+ "[UsageProperties]\nEnableMBeanCollection = " + enabled + "\n"
				+ "[CLMServerDetails]\ninstances = inst\n[inst]\n" + elm.url("/app1") + " = admin:pw\n" + elm.url("/app2") + " = admin:pw\n"
				+ "[MxBeanDomain]\nDomain1 = java.lang:type=Threading\nDomain2 = java.lang:type=GarbageCollector,name=scavenge\n"
				+ "[AttributeConditions]\nC1 = ThreadCount,,>,100\nC2 = HeapMemoryUsage,used,<=,500\nC3 = PeakThreadCount,,!=,0\n" + condition
				+ "\n[DomainConditions]\nDomain1 = " + expression + "\n"
				+ "[DomainIntervals]\nDomain1 = 3600\nDomain2 = 3600\n[UserDefinedProperties]\ncsvFileLocation = csv\n";
	}

	private static String asyncCfg(String enabled) {
		return "[UsageProperties]\nEnableThreadRecorder = " + enabled + "\ninterval = 1\n[ELMServerDetails]\ninstances = inst\n[inst]\n"
				+ elm.url("/app1") + " = admin:pw\n" + elm.url("/app2") + " = admin:pw\n";
	}

	/**
	 * All three beans have nodeId n1, which csv() uses as a folder name; the two Threading beans
	 * list their attributes in opposite orders for test1's header check.
	 */
	private static void writeBeans(long gcCount, long gcTime) throws IOException {
		write("beans.json", "{\"java.lang:type=GarbageCollector,name=scavenge\": {\"nodeId\": \"n1\", \"attrMap\": {\"Name\": \"scavenge\", "
				+ "\"CollectionCount\": " + gcCount + ", \"CollectionTime\": " + gcTime + "}},\n"
				+ "\"java.lang:type=Threading\": {\"nodeId\": \"n1\", \"attrMap\": {\"ThreadCount\": 212, \"PeakThreadCount\": 240}},\n"
				+ "\"java.lang:type=Threading,name=extra\": {\"nodeId\": \"n1\", \"attrMap\": {\"PeakThreadCount\": 5, \"ThreadCount\": 150}}}");
	}

	/**
	 * The config file name is the service's only argument, read from the working folder.
	 */
	private static MxBeanDataCollectorService start(String name, String config) throws Exception {
		write(name, config);
		MxBeanDataCollectorService s = new MxBeanDataCollectorService(new String[] {name});
		s.start();
		return s;
	}

	// The CSV file's records once it has at least min of them and has stopped growing.
	private static List<CSVRecord> csv(String location, String name, final int min) throws Exception {
		// The folder path is the location, the instance inst and the node n1 from beans.json.
		final File file = new File(location + "/inst/n1/" + name + ".csv");
		await(new Callable<Boolean>() {
			public Boolean call() throws IOException {
				return file.exists() && records(file).size() >= min;
			}
		});
		Thread.sleep(300);
		return records(file);
	}

	/**
	 * CSVFormat.DEFAULT takes no header, so the header comes back as record 0.
	 */
	private static List<CSVRecord> records(File file) throws IOException {
		Reader r = new FileReader(file);
		try {
			return CSVFormat.DEFAULT.parse(r).getRecords();
		} finally {
			r.close();
		}
	}

	/**
	 * Polls every 100 ms and fails after 15 s.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				fail("Timed out");
	}

	/**
	 * Asserts status 200 with the URL as the message, then reads the whole body as UTF-8.
	 */
	private static String get(String url, String accept) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (accept != null)
			c.setRequestProperty("Accept", accept);
		assertEquals(url, 200, c.getResponseCode());
		InputStream in = c.getInputStream();
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/**
	 * These endpoints answer with a JSON string literal, which parse turns into a Java string; any
	 * other answer makes the cast throw.
	 */
	private static String str(String url) throws IOException {
		return (String) JSONValue.parse(get(url, null));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(String name, String text) throws IOException {
		Files.write(new File(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Children go first because File.delete fails on a folder that is not empty; listFiles gives
	 * null for a plain file or a missing path.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
