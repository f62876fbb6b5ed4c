// Stand-in of the remote application server that 005_datacollection collects from: scenario start/stop,
// MBean descriptions from a JSON data file, a thread dump of its own JVM; Basic credentials checked.
package elmserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * One server on 127.0.0.1 serving the same application under several context roots (e.g. /app1, /app2):
 * <ul>
 * <li>POST .../scenarios/startscenario: opens a scenario, answers its id and the header that stops it;</li>
 * <li>POST .../scenarios/stopscenario: closes the scenario named by that header;</li>
 * <li>POST /repodebug/mxBeans/domainFilter/: the beans of the data file whose object name matches the posted
 * filter's domain ({@code name}) and key properties ({@code firstLevelAttrs}, a JMX key property pattern) and whose
 * attributes satisfy its {@code conditions}, combined with its {@code conjunctions} in the order posted;</li>
 * <li>GET /repodebug/mxBeans/elmThreadDump: the threads of this JVM.</li>
 * </ul>
 * The data file is a JSON object: object name to {objectName, hostName, contextRoot, nodeId, attrMap}; a missing
 * hostName or contextRoot is filled from the request; entries that are no object are skipped. It is read again for
 * each request.
 */
public class ElmServer {

	private static final String SCENARIO_HEADER = "X-Scenario-Instance";

	private final Server server = new Server();
	private final File beansFile;
	private final String credentials;
	private final Set<String> openScenarios = ConcurrentHashMap.newKeySet();

	private ElmServer(File beansFile, String userPassword) throws IOException {
		this.beansFile = beansFile;
		beans();
		this.credentials = "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8));
	}

	/** The data file, read again for each request so that it can change while the server runs. */
	private Map<String, Object> beans() throws IOException {
		Object data = JSONValue.parseKeepingOrder(new String(Files.readAllBytes(beansFile.toPath()), StandardCharsets.UTF_8));
		if (!(data instanceof Map))
			throw new IOException(beansFile + " does not hold a JSON object of bean descriptions");
		return cast(data);
	}

	/** Starts a server on 127.0.0.1 (port 0: a free port) answering under each context root. */
	public static ElmServer start(int port, File beansFile, String userPassword, String... contextRoots) throws Exception {
		ElmServer elm = new ElmServer(beansFile, userPassword);
		ServerConnector connector = new ServerConnector(elm.server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		elm.server.addConnector(connector);
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		for (String root : contextRoots)
			new ServletContextHandler(contexts, root).addServlet(new ServletHolder(elm.new AppServlet()), "/*");
		elm.server.setHandler(contexts);
		elm.server.start();
		return elm;
	}

	/** The URL of one application, e.g. http://127.0.0.1:port/app1. */
	public String url(String contextRoot) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + contextRoot;
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** Arguments: port beans.json user:password contextRoot... */
	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Usage: ElmServer <port> <beans.json> <user:password> <contextRoot>...");
			System.exit(2);
		}
		String[] roots = new String[args.length - 3];
		System.arraycopy(args, 3, roots, 0, roots.length);
		ElmServer elm = start(Integer.parseInt(args[0]), new File(args[1]), args[2], roots);
		for (String root : roots)
			System.out.println("Application server stand-in at " + elm.url(root));
		elm.server.join();
	}

	private class AppServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			if (!credentials.equals(req.getHeader("Authorization"))) {
				res.setHeader("WWW-Authenticate", "Basic realm=\"elm\"");
				res.sendError(401);
				return;
			}
			String path = req.getPathInfo() == null ? "" : req.getPathInfo();
			String method = req.getMethod();
			Object answer;
			if ("POST".equals(method) && path.endsWith("/scenarios/startscenario")) {
				Map<?, ?> body = readObject(req);
				String id = UUID.randomUUID().toString();
				openScenarios.add(id);
				Map<String, Object> scenario = new LinkedHashMap<String, Object>();
				scenario.put("scenarioName", body.get("scenarioName"));
				scenario.put("scenarioInstanceId", id);
				scenario.put("scenarioHeaderKey", SCENARIO_HEADER);
				scenario.put("scenarioHeaderValue", id);
				answer = scenario;
			} else if ("POST".equals(method) && path.endsWith("/scenarios/stopscenario")) {
				String id = req.getHeader(SCENARIO_HEADER);
				if (id == null || !openScenarios.remove(id)) {
					res.sendError(404, "No open scenario " + id);
					return;
				}
				answer = new LinkedHashMap<String, Object>();
			} else if ("POST".equals(method) && path.equals("/repodebug/mxBeans/domainFilter/")) {
				Map<?, ?> filter = readObject(req);
				String keys = filter.get("firstLevelAttrs") == null ? "" : filter.get("firstLevelAttrs").toString();
				try {
					answer = select(new ObjectName(filter.get("name") + ":" + (keys.isEmpty() ? "*" : keys + ",*")), filter, req);
				} catch (MalformedObjectNameException e) {
					res.sendError(400, "Bad domain filter: " + e.getMessage());
					return;
				}
			} else if ("GET".equals(method) && path.equals("/repodebug/mxBeans/elmThreadDump")) {
				answer = threadDump();
			} else {
				res.sendError(404);
				return;
			}
			res.setContentType("application/json");
			res.setCharacterEncoding("UTF-8");
			res.getWriter().write(JSONValue.toJSONString(answer, new JSONStyle(JSONStyle.FLAG_PROTECT_4WEB)));
		}
	}

	private Map<String, Object> select(ObjectName pattern, Map<?, ?> filter, HttpServletRequest req) throws IOException, MalformedObjectNameException {
		Map<String, Object> selected = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> bean : beans().entrySet()) {
			if (!(bean.getValue() instanceof Map) || !pattern.apply(new ObjectName(bean.getKey()))
					|| !satisfies(cast(bean.getValue()).get("attrMap"), filter))
				continue; // entries that are no object, such as a comment, and beans that fail the conditions are skipped
			Map<String, Object> description = new LinkedHashMap<String, Object>();
			description.put("objectName", bean.getKey());
			description.put("hostName", req.getServerName());
			description.put("contextRoot", req.getContextPath());
			description.putAll(cast(bean.getValue()));
			selected.put(bean.getKey(), description);
		}
		return selected;
	}

	/** The filter's conditions, each joined to the result so far by the conjunction before it; none: true. */
	private static boolean satisfies(Object attrMap, Map<?, ?> filter) {
		List<?> conditions = filter.get("conditions") instanceof List ? (List<?>) filter.get("conditions") : new ArrayList<Object>();
		List<?> conjunctions = filter.get("conjunctions") instanceof List ? (List<?>) filter.get("conjunctions") : new ArrayList<Object>();
		boolean result = conditions.isEmpty() || holds(attrMap, (Map<?, ?>) conditions.get(0));
		for (int i = 1; i < conditions.size(); i++) {
			boolean holds = holds(attrMap, (Map<?, ?>) conditions.get(i));
			result = i <= conjunctions.size() && "OR".equalsIgnoreCase(String.valueOf(conjunctions.get(i - 1))) ? result || holds : result && holds;
		}
		return result;
	}

	/** Compares the attribute (or its sub-attribute) with the condition's value: as numbers where both are, else as text. */
	private static boolean holds(Object attrMap, Map<?, ?> condition) {
		Object actual = attrMap instanceof Map ? ((Map<?, ?>) attrMap).get(condition.get("attributeName")) : null;
		Object sub = condition.get("subAttributeName");
		if (sub != null && !sub.toString().isEmpty())
			actual = actual instanceof Map ? ((Map<?, ?>) actual).get(sub) : null;
		if (actual == null)
			return false;
		String expected = String.valueOf(condition.get("value"));
		int c;
		try {
			c = Double.compare(Double.parseDouble(actual.toString()), Double.parseDouble(expected));
		} catch (NumberFormatException e) {
			c = actual.toString().compareTo(expected);
		}
		switch (String.valueOf(condition.get("operator"))) {
		case "=": return c == 0;
		case "!=": return c != 0;
		case "<": return c < 0;
		case "<=": return c <= 0;
		case ">": return c > 0;
		case ">=": return c >= 0;
		default: return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cast(Object o) {
		return (Map<String, Object>) o;
	}

	private static Map<String, Object> threadDump() {
		List<Object> threads = new ArrayList<Object>();
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
			Map<String, Object> thread = new LinkedHashMap<String, Object>();
			thread.put("id", info.getThreadId());
			thread.put("name", info.getThreadName());
			thread.put("state", info.getThreadState().toString());
			thread.put("lockName", info.getLockName());
			thread.put("lockOwnerName", info.getLockOwnerName());
			List<String> stack = new ArrayList<String>();
			for (StackTraceElement element : info.getStackTrace())
				stack.add(element.toString());
			thread.put("stackTrace", stack);
			threads.add(thread);
		}
		Map<String, Object> dump = new LinkedHashMap<String, Object>();
		dump.put("timestamp", System.currentTimeMillis());
		dump.put("jvm", ManagementFactory.getRuntimeMXBean().getName());
		dump.put("threadCount", threads.size());
		dump.put("threads", threads);
		return dump;
	}

	private static Map<?, ?> readObject(HttpServletRequest req) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = req.getInputStream().read(buffer)) > 0;)
			out.write(buffer, 0, n);
		Object o = JSONValue.parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
		return o instanceof Map ? (Map<?, ?>) o : new LinkedHashMap<String, Object>();
	}
}
