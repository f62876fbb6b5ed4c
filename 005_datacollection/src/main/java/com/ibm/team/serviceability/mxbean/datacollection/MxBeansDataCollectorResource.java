/*
 * Runs a REST resource that periodically collects MBean data from configured servers and writes it
 * to CSV files. At start-up, init reads the configuration into per-instance server credentials,
 * per-domain query parameters and parsed filter expressions, then gives each server its own
 * scheduled pool with one repeating DataCollectionTask per domain. Each task run goes through
 * getMBeans, which opens clients, brackets the query with scenario start and stop calls, posts a
 * DomainFilter and post-processes the JSON result. Shared state includes the config-derived maps,
 * the executor list, the GC baseline map and the running flag, which the start, stop and status
 * request handlers read or change.
 */
package com.ibm.team.serviceability.mxbean.datacollection;

import com.ibm.juno.client.RestCall;
import com.ibm.juno.client.jazz.JazzRestClient;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.ini.ConfigFile;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.microservice.Resource;
import com.ibm.juno.server.RestException;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.team.serviceability.mxbean.datacollection.util.AttributeFilter;
import com.ibm.team.serviceability.mxbean.datacollection.util.CSVGenerator;
import com.ibm.team.serviceability.mxbean.datacollection.util.DomainFilter;
import com.ibm.team.serviceability.mxbean.datacollection.util.ScenarioInstanceBean;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

@RestResource(
		path="/mxbeansdc",
		label="MBean Data Collector Service",
		description="Collects MxBeans Data as per the given Filter",
		properties={
			@Property(name="RestServlet.allowMethodParam", value="*")
		}
)
public class MxBeansDataCollectorResource extends Resource {

	// Required because the resource is a servlet, which is Serializable.
	private static final long serialVersionUID = 1L;

	private final static Logger logger = Logger.getLogger(MxBeansDataCollectorResource.class.getName());

	// HTTP status that every server response is compared against; any other code is treated as
	// failure or, for the scenario calls, merely not logged.
	private static final int SUCCESS = 200;

	// Matched case-insensitively by isOperator, so "and" and "And" are also accepted in condition
	// expressions.
	private static final String AND = "AND";

	private static final String OR = "OR";

	// Equals 900 seconds and is used when the DomainIntervals entry for a domain yields 0.
	private static final int DEFAULT_INTERVAL = 15 * 60; // in seconds

	// Appended to each server URI, and the DomainFilter for a domain is posted to the resulting
	// address.
	private static final String MXBEAN_SERVICE_URL = "/repodebug/mxBeans/domainFilter/";

	// Appended to the server URI only when envConfig is "SAAS" and the URI contains "relm".
	private static final String RELM_URL = "/admin";

	// Maps instance name to (server URI to [username, password]) and keeps insertion order;
	// populateServerData fills it, while startSchedular and getStatus iterate it.
	private Map<String, Map<String, List<String>>> clmInstanceData = new LinkedHashMap<String, Map<String, List<String>>>();

	// Maps domain id to exactly two strings, the domain name and the first-level attribute string
	// (possibly empty), which later become the DomainFilter name and attributes.
	private Map<String, List<String>> domainData;

	private ConfigFile config;

	// Read on each startSchedular call; the value "SAAS" (any case) disables scheduling and CSV
	// output and changes how results are shaped.
	private String envConfig;

	// Instance name mapped to that instance's raw config section, which populateServerData turns
	// into clmInstanceData.
	private ObjectMap serverInstanceData;

	// Directory passed to every CSVGenerator.generateCSV call.
	private String destination;

	// Holds one executor per server, created in scheduleThreads and shut down by stopSchedular;
	// startSchedular replaces the list each time.
	private ArrayList<ScheduledExecutorService> executors;

	// Condition name from [AttributeConditions] mapped to its AttributeFilter;
	// createDomainConditionMapping resolves expression tokens through it.
	private Map<String, AttributeFilter> attributeFilterData;

	// Domain id mapped to its raw condition expression from [DomainConditions], such as "(C1 OR
	// C2) AND (C3)".
	private Map<String, String> domainFilterData;

	// Domain id mapped to the parsed DomainFilter that getMBeans posts to the server.
	private Map<String, DomainFilter> domainFilterMap;
	public static final String EXPENSIVE_SCENARIO_START_URL =
			"/service/com.ibm.team.repository.service.serviceability.IScenarioRestService/scenarios/startscenario";
	public static final String EXPENSIVE_SCENARIO_STOP_URL =
			"/service/com.ibm.team.repository.service.serviceability.IScenarioRestService/scenarios/stopscenario";
	// Scenario name sent in the start request so the server can tag the collection work.
	public static final String EXPENSIVE_SCENARIO_NAME = "Gathering_Monitoring_Data_And_Applying_Rules";
	// Key of the garbage-collector entry in a query result; computeGCStats reads and extends its
	// attribute map.
	public static final String GC_DOMAIN = "java.lang:type=GarbageCollector,name=scavenge";
	// Key under which each result entry holds its attribute name-to-value map.
	public static final String ATTR_MAP = "attrMap";

	// Last seen GC count and collection time for each server URI, used as the baseline for
	// interval deltas; a concurrent map because tasks in several executors update it at the same
	// time.
	private ConcurrentHashMap<String,ObjectMap> gcCounter = new ConcurrentHashMap<String,ObjectMap>();
	
	// Read once in init and compared case-insensitively with "true" in init, destroy and
	// startSchedular.
	private String enableDataCollection;
	// Set true by startSchedular and false by stopSchedular; the status, start and stop handlers
	// branch on it.
	private boolean isDataCollectorRunning = false;

	@Override
	public  void init() throws ServletException {
		// The parent initialization must run before getConfig is called.
		super.init();
		try{
			this.config = getConfig();
			// A missing key would leave this null and the following call would fail, which ends up
			// as a ServletException.
			this.enableDataCollection = config.getString("UsageProperties/EnableMBeanCollection");
			if (enableDataCollection.equalsIgnoreCase("true")){
				// Configuration must be parsed before scheduling, because scheduleThreads reads
				// domainData and the tasks read domainFilterMap.
				readConfigFile();
				startSchedular();	
			} else {
				logger.log(Level.INFO, "MBeans Data Collection service is disabled");
			}

		} catch (Exception e){
			logger.log(Level.SEVERE, "Exception occurred while initializing the MBeans Data Collection service");
			// Wrapping the exception makes the servlet fail to initialize instead of running with
			// half-built maps.
			throw new ServletException(e);
		}
	}

	// A single scheduled unit of work for one server and one domain; its CSVGenerator is created
	// once and reused on every run of that task.
	public class DataCollectionTask implements Runnable {

		private String clmName;
		private String domainName;
		private String threadName;
		private CSVGenerator csvGenerator = null;
		private Map<String, List<String>> serverData;
		private String clmInstanceName;

		public DataCollectionTask(String clmName, String domainName, String threadName, Map<String, List<String>> serverData, String clmInstanceName){
			this.clmName = clmName;
			this.domainName = domainName;
			this.threadName = threadName;
			this.csvGenerator = new CSVGenerator();
			this.serverData = serverData;
			this.clmInstanceName = clmInstanceName;
		}

		@Override
		public void run() {
			try {
				logger.log(Level.INFO, "Executing Thread " + this.threadName + " for quering with domain " + this.domainName + " in server " +this.clmName);
				// clmName here is the full server URI string, which getMBeans matches exactly
				// against the keys of serverData.
				getMBeans(this.clmName, this.domainName, this.csvGenerator, this.serverData, this.clmInstanceName);
				logger.log(Level.INFO, "Operation completed for Thread " + this.threadName + " for CLM instance : " + this.clmName);
			} catch (Exception e) {
				// Catching everything matters because, in a ScheduledExecutorService, an exception
				// escaping run would cancel all later runs of this task.
				logger.log(Level.SEVERE, "Exception occurred while executing task on clm server : " + this.clmName + " for domain : " + this.domainName + "\n" + e);
			}
		}
	}

	// For each server of one instance, creates a pool with one thread per configured domain and
	// schedules one task per domain with fixed delay, starting immediately. For example, with two
	// domains and two servers there are two pools of two threads each. Unparseable server URIs are
	// logged and skipped.
	private void scheduleThreads(Map<String, List<String>> serverData, String clmInstanceName) throws Exception {

		int corePoolSize = 0;
		String clmName = null;
		URI clm = null;
		int intervalTime = 0;
		ScheduledExecutorService executor = null;

		for(String clmServer : serverData.keySet()){
			int count = 0;
			corePoolSize= domainData.size();
			try {
				clm = new URI(clmServer);
				// The host is used only in log messages; the task is given the full clmServer
				// string.
				clmName = clm.getHost();
			} catch (URISyntaxException e) {
				logger.log(Level.SEVERE, "Invalid CLM URI entry " + clmServer + " found in [CLMServerDetails] section of configuration file  \n" + e);
				continue;
			}

			executor = Executors.newScheduledThreadPool(corePoolSize);

			for (String domain : domainData.keySet()) {

				String threadName = "";
				// An interval of 0 falls back to DEFAULT_INTERVAL, so a domain with value 60 runs
				// every 60 seconds and one with 0 runs every 900 seconds.
				intervalTime = config.getInt("DomainIntervals/" + domain);

				if (intervalTime == 0){
					intervalTime = DEFAULT_INTERVAL;
				} 

				// Thread names restart at Thread_0 for each server, so the names are unique only
				// within one pool.
				threadName = "Thread_" + count++;
				DataCollectionTask task = new DataCollectionTask(clmServer, domain, threadName, serverData, clmInstanceName);
				// With fixed delay, the next run starts an interval after the previous run
				// finishes, so a slow server never has overlapping runs of the same task.
				executor.scheduleWithFixedDelay(task, 0, intervalTime, TimeUnit.SECONDS);
			}
			executors.add(executor);
			logger.log(Level.INFO, "Creating " + count + " threads for CLM : " + clmName);
		}
	}

	// Throws when no instances are listed or a listed instance has no section of its own. The
	// populate steps must run in this order, because createDomainConditionMapping needs
	// domainData, attributeFilterData and domainFilterData to be filled first.
	private void readConfigFile() throws Exception {

		serverInstanceData = new ObjectMap();

		// reading instances
		String [] instances = config.getStringArray("CLMServerDetails/instances");

		if (instances.length == 0) {
			throw new Exception("Instance name is missing. Please check \"[CLMServerDetails] instances =\" section in the config file and provide instance name");
		}

		for(String clmInstance : instances) {

			if( null == config.getSectionMap(clmInstance)) {
				throw new Exception("Missing details for instance ["+ clmInstance + "]. Please provide server details below ["+ clmInstance + "] in the config file ");
			}
			// getSectionMap is called a second time here, and its result is stored per instance
			// for populateServerData.
			serverInstanceData.put(clmInstance, config.getSectionMap(clmInstance));	
		}

		ObjectMap domainConfigData = config.getSectionMap("MxBeanDomain");
		ObjectMap attributeFilterConfigData = config.getSectionMap("AttributeConditions");
		ObjectMap domainFilterConfigData = config.getSectionMap("DomainConditions");
		this.destination = config.getString("UserDefinedProperties/csvFileLocation");

		populateServerData(serverInstanceData);
		populateDomainData(domainConfigData);
		populateAttributeFilterData(attributeFilterConfigData);
		populateDomainFilterData(domainFilterConfigData);
		createDomainConditionMapping();

		logger.log(Level.INFO, "Read configuration file and populated the server and domain data successfully!");
	}

	// Each section entry maps a server URI to "username:password". The value is split at the first
	// colon only, so "admin:pa:ss" gives user "admin" and password "pa:ss". Entries with no colon
	// or an empty part are logged and skipped, but the instance is still recorded, possibly with
	// no servers.
	private Map<String, Map<String,List<String>>> populateServerData(ObjectMap serverInstanceData) {
		for(Map.Entry<String, Object> configInstanceEntry : serverInstanceData.entrySet()) {
			Map<String, List<String>> serverData = new LinkedHashMap<String, List<String>>();
			String clmInstanceName = configInstanceEntry.getKey();
			ObjectMap configDataEntryMap = (ObjectMap) configInstanceEntry.getValue();
			for (Map.Entry<String, Object> configDataEntry : configDataEntryMap.entrySet()) {
				String uri = configDataEntry.getKey();
				String username = null;
				String password = null;
				List<String> credential = new ArrayList<String>();
				String credentialData = configDataEntry.getValue().toString();				
				if(credentialData.contains(":")){
					String[] credentialList = credentialData.split(":", 2);
					if (credentialList.length == 2){
						username = credentialList[0];
						password = credentialList[1];
					}
				}

				if(username == null || password == null || username.isEmpty() || password.isEmpty()){
					logger.log(Level.SEVERE, "Please provide a valid username and password for the clm server " + uri + " in [CLMServerDetails] section of config file");
					continue;
				}
				credential.add(username);
				credential.add(password);
				serverData.put(uri, credential);
			}
			clmInstanceData.put(clmInstanceName, serverData);
		}
		return clmInstanceData;
	}

	// Parses each "domain:attributes" value into a two-element list. "java.lang:type=Memory"
	// becomes [java.lang, type=Memory], while both "java.lang:" and "java.lang" become [java.lang,
	// ""]. Values with more than one colon, or with an empty domain part such as ":x", are logged
	// and skipped.
	private Map<String, List<String>> populateDomainData(ObjectMap domainConfigData) {
		this.domainData = new LinkedHashMap<String, List<String>>();
		for(Map.Entry<String, Object> domainEntry : domainConfigData.entrySet()) {
			String domainId = domainEntry.getKey();
			String [] queryParamList = {"",""};
			String domainCondition = (String) domainEntry.getValue();
			if (domainCondition == null || domainCondition.isEmpty()) {
				logger.log(Level.SEVERE, "Invalid domain entry provided for domain id : " + domainId + ". Please check [MxBeanDomain] section in the config file ");
				continue;
			} else {
				if (domainCondition.split(":").length > 2){
					logger.log(Level.SEVERE, "Invalid domain entry provided for domain id : " + domainId + ". Please check [MxBeanDomain] section in the config file ");
					continue;
				}
				// This is checked before splitting because "java.lang:".split(":") returns a
				// single element, which would leave no second query parameter.
				if(domainCondition.endsWith(":")) {
					queryParamList[0] = domainCondition.substring(0, domainCondition.length() - 1);
					queryParamList[1] = "";
				} else if (domainCondition.contains(":")) {
					queryParamList = domainCondition.split(":");
				} else {
					queryParamList[0] = domainCondition;
				}

				if(queryParamList[0].isEmpty()){
					logger.log(Level.SEVERE, "Domain name is missing for domain id : " + domainId + ". Please check [MxBeanDomain] section in the config file ");
					continue;
				}
			}
			List<String> queryParameters = new ArrayList<String>();
			Collections.addAll(queryParameters, queryParamList);
			domainData.put(domainId, queryParameters);
		}
		return domainData;
	}

	// Each value holds comma-separated fields, and the fourth field is passed as the third
	// constructor argument: "a,b,c,d" becomes AttributeFilter("a","b","d","c"). Too few fields
	// make the indexing throw, and the catch turns that, like any constructor failure, into a
	// configuration error naming the condition.
	private Map<String, AttributeFilter> populateAttributeFilterData(ObjectMap attributeFilterConfigData) throws Exception {

		this.attributeFilterData = new LinkedHashMap<String, AttributeFilter>();

		for (Map.Entry<String, Object> filterConditionEntry : attributeFilterConfigData.entrySet()) {

			String attribFilterCondition = filterConditionEntry.getKey();
			String attributeFilterList [] = new String[4];
			String attribCondition = (String) filterConditionEntry.getValue();
			if (attribCondition.contains(","))
				attributeFilterList = attribCondition.split(",");
			AttributeFilter attributeFilter = null;
			if (attributeFilterList.length == 1 && attributeFilterList[0].isEmpty()) {
				for(int i = 0; i <4 ; i++) {
					attributeFilterList[i] = "";
				}
			}
			try {
				attributeFilter =  new AttributeFilter(attributeFilterList[0], attributeFilterList[1], attributeFilterList[3] , attributeFilterList[2]);
			} catch (Exception e) {
				throw new Exception ("Please provide a valid condition for " + attribFilterCondition + " in the config file");
			}
			attributeFilterData.put(attribFilterCondition, attributeFilter);
		}
		return attributeFilterData;
	}

	private Map<String, String> populateDomainFilterData(ObjectMap domainFilterConfigData) {
		this.domainFilterData = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> filterConfigDataEntry : domainFilterConfigData.entrySet()) {
			// Values are stored unparsed; keys are later matched to domain ids case-insensitively.
			this.domainFilterData.put(filterConfigDataEntry.getKey(), (String)filterConfigDataEntry.getValue());
		}
		return this.domainFilterData;
	}

	// Case-insensitive test for the AND and OR keywords, used to tell operators apart from
	// condition names while parsing expressions.
	boolean isOperator(String operator) {
		if(operator.equalsIgnoreCase(AND) || operator.equalsIgnoreCase(OR)) {
			return true;
		}
		return false;
	}

	// For each domain, finds its expression, splits it on parentheses and then on spaces, and
	// collects condition names and operators in order. "(C1 OR C2) AND (C3)" gives the tokens "",
	// "C1 OR C2", " AND ", "C3" and yields conditions [C1, C2, "", C3] and operators [OR, AND].
	// Each group may hold at most two conditions; longer groups throw. Domains without an
	// expression get empty lists.
	private void createDomainConditionMapping() throws Exception {

		this.domainFilterMap = new LinkedHashMap<String, DomainFilter>();

		for (Map.Entry<String, List<String>> domainEntry : domainData.entrySet()) {

			String domainId = domainEntry.getKey();
			Stack<String> stackUnparsedConditions = new Stack<String>();
			List<String> conditionList = new ArrayList<String>();
			List<String> operatorList = new ArrayList<String>();

			for (Map.Entry<String, String> filterDataEntry : domainFilterData.entrySet()) {

				String domain = filterDataEntry.getKey();
				if(domainId.equalsIgnoreCase(domain)) {

					String [] tokens = null;
					// Unbalanced parentheses stop the whole configuration load instead of skipping
					// the domain.
					if(validateParentheses(filterDataEntry.getValue())){
						tokens = filterDataEntry.getValue().split("[\\(\\)]");
					} else {
						throw new Exception ("Please provide a valid condition expression in the config file for domain : " + domain);
					}

					for(String string : tokens) {
						if (string.equals(""))
							continue;

						String [] listOfConditionsAndOperations = string.split(" ");
						int size = listOfConditionsAndOperations.length;
						if (size == 0)
							continue;

						// expression inside parentheses of the kind "Cond1 OPR Cond2", e.g. (Cond1 OR Cond2)
						if (size == 3 || (size == 2 && !isOperator(listOfConditionsAndOperations[size -1]))) { 
							// Even positions must be condition names and odd positions operators,
							// so "C1 C2" throws. Empty strings from leading spaces, as in " OR
							// C3", are skipped.
							for(int i = 0; i < size; i++) {
								if(i%2 == 0){
									if(isOperator(listOfConditionsAndOperations[i])){
										throw new Exception ("Please provide a valid condition in the config file for domain : " + domain);
									}
									if (!listOfConditionsAndOperations[i].isEmpty()){
										conditionList.add(listOfConditionsAndOperations[i]);
									}
								} else {
									if (!isOperator(listOfConditionsAndOperations[i])){
										throw new Exception ("Please provide a valid operator in the config file for domain : " + domain);
									} 
									operatorList.add(listOfConditionsAndOperations[i]);
								}
							}
						}

						// operator between parenthesised groups, e.g. the " AND " in (Cond1 OR Cond2) AND (Cond3)
						else if(size == 2) { 
							// Append the operator in its place, after the conditions before it
							if (isOperator(listOfConditionsAndOperations[size -1])) {
								// " AND ".split(" ") gives ["", "AND"], so an empty placeholder
								// goes to the condition list and the operator goes to the operator
								// list; the placeholder is dropped later when conditions are
								// resolved.
								for(int i=0; i<listOfConditionsAndOperations.length; i++){
									(i == 0 ? conditionList : operatorList).add(listOfConditionsAndOperations[i]);
								}
							}
						}

						// single parenthesis condition expr. Just take it and append to the conditionList
						else if(size == 1) {
							// A group made of a lone operator, such as "(AND)", is rejected.
							if(isOperator(listOfConditionsAndOperations[size - 1])) {
								throw new Exception ("Please provide a valid condition expression in the config file for domain : " + domain);
							}
							conditionList.add(listOfConditionsAndOperations[size -1]);
						}
						// invalid expression
						else {
							throw new Exception ("Please provide a valid condition expression in the config file for domain : " + domain);
						}
					}

					// extract data from stack if not empty and append to the condition and operator lists
					while (!stackUnparsedConditions.isEmpty()) {
						operatorList.add(stackUnparsedConditions.pop());
						conditionList.add(stackUnparsedConditions.pop());
					}
				}
			}

			List<AttributeFilter> attrList = new ArrayList<AttributeFilter>();
			// Resolves names to AttributeFilter objects; an empty name is skipped, and any other
			// unknown name fails the load. For the example above, the result is [C1, C2, C3] with
			// operators [OR, AND].
			for (String condition : conditionList){
				if (attributeFilterData.containsKey(condition)){
					attrList.add(attributeFilterData.get(condition));
				} else {
					if (!condition.isEmpty())
						throw new Exception ("Please provide a valid condition for domain : " + domainId + " in the config file");
				}
			}

			DomainFilter domainFilter = new DomainFilter();
			// Index 0 and 1 always exist, because populateDomainData stores exactly two parameters
			// per domain.
			domainFilter.setName(domainEntry.getValue().get(0));
			domainFilter.setFirstLevelAttrs(domainEntry.getValue().get(1));
			domainFilter.setConjunctions(operatorList);
			domainFilter.setConditions(attrList);
			this.domainFilterMap.put(domainId, domainFilter);
		}
	}

	// Keeps a running count of open parentheses. A ")" with nothing open fails at once, as in
	// "(a))(", and any unclosed "(" fails at the end, as in "((a)". A string without parentheses
	// passes.
	public static boolean validateParentheses(String expression) {

		int parathesesOpened = 0;

		for (int i = 0; i < expression.length(); ++i) {
			if (expression.charAt(i) == '(') {
				parathesesOpened++;
			} else if (expression.charAt(i) == ')') {
				if (parathesesOpened == 0) {
					return false;
				}
				parathesesOpened--;
			}
		}
		return parathesesOpened == 0;
	}

	// Builds a client that serializes request bodies to JSON and parses JSON responses.
	// Construction failures become an unchecked RestException with status 500, so callers need not
	// declare them.
	public JazzRestClient createRestClient(String uri, String username, String password){

		try {
			return new JazzRestClient(uri, username, password, JsonSerializer.class, JsonParser.class);
		} catch (InstantiationException | IOException e) {
			throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occurred while creating REST Client for " + uri + " server : \n"+ e.getMessage());
		}
	}

	@Override
	public void destroy() {
		// When collection is disabled, init never created the executors, so stopping is skipped.
		if (this.enableDataCollection.equalsIgnoreCase("true")){
			logger.log(Level.INFO, "Stopping MBeans Data Collection service ");
			stopSchedular();
			logger.log(Level.INFO, "MBeans Data Collection service stopped");
		} 
		super.destroy();
	}

	// Shuts down every executor, waiting up to 300 seconds for each one, so a full stop can take
	// that long per server. Executors that are already shut down are skipped, which makes a second
	// stop, for example from destroy after a stop request, harmless.
	private void stopSchedular(){
		logger.log(Level.INFO, "Number of executors being used : " + executors.size());
		int count = 1;
		for (ScheduledExecutorService executor : executors) {
			logger.log(Level.INFO, "Handling executor " + count + "...");		
			if(!executor.isShutdown()){
				// Lets running tasks finish and stops further scheduled runs
				executor.shutdown();
				try {
					executor.awaitTermination(300, TimeUnit.SECONDS);
				}
				catch (InterruptedException e) {
					logger.severe("Failed to shutdown executor service " + e);
				} finally {
					executor = null;
				}

			}
			logger.log(Level.INFO, "Done with executor " + count + ".\n");
			count++;
		}
		isDataCollectorRunning = false;
		logger.log(Level.INFO, "Done with all the executors. Good Bye ... ");
	}

	// Tolerates null because either client may still be unset when the failure happened before or
	// during its creation.
	private void destroyClient(JazzRestClient client) {
		if(null != client) {
			client.closeQuietly();
		}
	}

	// Queries one server for one domain and returns the processed results. Because map keys are
	// unique, the matching list holds at most one URI. Failures in the REST call are rethrown as
	// RestException, and the finally block always ends the scenario when one started and closes
	// both clients. Outside SAAS the result is also written as CSV.
	public List<ObjectMap> getMBeans(String clmName, String domainName, CSVGenerator csvGenerator, Map<String, List<String>> serverData, String clmInstanceName) throws Exception {

		URI mxBeanURI = null;
		JazzRestClient jazzClient = null;
		JazzRestClient scenarioJazzClient = null;
		List<ObjectMap> responseMap = new LinkedList<ObjectMap>();
		List<String> clmServerURI = new ArrayList<String>();
		String fileName = null;
		ScenarioInstanceBean scenarioInstanceBean = null;
		DomainFilter domainFilter = null;

		for(String clmServer : serverData.keySet()){
			if(clmServer.equals(clmName)){
				clmServerURI.add(clmServer);
			}
		}	

		for(String clmURI : clmServerURI) {
			if(clmURI == null) {
				throw new Exception ("The CLM URI entry for " + clmName + " is missing. Please check the configuration file");
			}

			List<String> credentialsList = serverData.get(clmURI);
			String username = credentialsList.get(0);
			String password = credentialsList.get(1);
			ObjectMap queryResult;

			try {

				// Both clients target the same base URI; the separate scenario client is used for
				// the start and stop calls around the query.
				if (envConfig.equalsIgnoreCase("SAAS") && clmURI.contains("relm")){	
					jazzClient = createRestClient(clmURI + RELM_URL, username, password);
					scenarioJazzClient = createRestClient(clmURI + RELM_URL, username, password);
				}
				else {
					jazzClient = createRestClient(clmURI, username, password);
					scenarioJazzClient = createRestClient(clmURI, username, password);
				}

				scenarioInstanceBean = startScenario(scenarioJazzClient,clmURI);

				// A domain id with no parsed filter falls back to an empty DomainFilter.
				domainFilter = domainFilterMap.get(domainName);
				mxBeanURI = URI.create(clmURI + MXBEAN_SERVICE_URL);

				if(null == domainFilter) {
					domainFilter = new DomainFilter();
				}
				// Use POST to get the request executed by MxBeans Service API
				RestCall serverResponse = jazzClient.doPost(mxBeanURI,domainFilter).allowRedirectsOnPosts(true);

				// A missing response and any status other than 200 both raise an unchecked
				// RestException, which passes through the catch below but still triggers the
				// finally block.
				if(serverResponse.getResponse() == null){
					throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid response received from MxBeansService API");
				}

				int statusCode = serverResponse.getResponse().getStatusLine().getStatusCode();

				if (statusCode != SUCCESS){
					throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid response received from MxBeansService API");
				}

				queryResult = JsonParser.DEFAULT.parse(serverResponse.getResponseAsString(), ObjectMap.class);

				//Traverse through the queryResult object and remove all nested ObjectMap from the json map.
				logger.log(Level.FINE,"queryResult before removing nested Maps in attributes is : "+queryResult.toString());
				// Replaces map-valued entries found inside map-valued attributes with the string
				// "NestedMap". For example, attrMap.Usage = {"a":1,"b":{"c":2}} becomes
				// {"a":1,"b":"NestedMap"}, while Usage itself stays a map. Detection relies on the
				// value's string form starting with "{".
				for(String key: queryResult.keySet()) {

					if (null != queryResult.getObjectMap(key))  {
						//If 'attrMap' is present!
						if(queryResult.getObjectMap(key).containsKey(ATTR_MAP)) {
							for(String attrMapKey: queryResult.getObjectMap(key).getObjectMap(ATTR_MAP).keySet()) {
								//if 'attrMap' key has a nested ObjectMap
								if(null != queryResult.getObjectMap(key).getObjectMap(ATTR_MAP).get(attrMapKey)
										&& queryResult.getObjectMap(key).getObjectMap(ATTR_MAP).get(attrMapKey).toString().startsWith("{")) {
									//Iterate through all the keys present in the nest ObjectMap and find if they are having nested ObjectMap.
									for(String innerKey: queryResult.getObjectMap(key).getObjectMap(ATTR_MAP).getObjectMap(
											attrMapKey).keySet() ) {
										//Remove the nested ObjectMap by replacing the nested ObjectMap String with a unique string - "NestedMap"
										if(null != queryResult.getObjectMap(key).getObjectMap(ATTR_MAP).getObjectMap(attrMapKey).get(
												innerKey) && queryResult.getObjectMap(key)
												.getObjectMap(ATTR_MAP).getObjectMap(attrMapKey).get(innerKey)
												.toString().startsWith("{")) {
											// Only the value of an existing key is replaced, so
											// the key set being iterated does not change size.
											queryResult.getObjectMap(key).getObjectMap(ATTR_MAP).getObjectMap(attrMapKey)
											.put(innerKey, "NestedMap");
										}
									}
								}
							}
						}

					}

				}
				logger.log(Level.FINE,"queryResult after removing nested Maps in attributes is : "+queryResult.toString());

			} catch (ParseException | IOException e) {
				throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error while performing REST call : " + mxBeanURI + ". \n" +e.getMessage());

			} 
			finally {
				// A start call that failed returns a bean without a header key, so no stop call is
				// sent for it.
				if (scenarioInstanceBean != null && scenarioInstanceBean.getScenarioHeaderKey() != null) {
					stopScenario(scenarioJazzClient,clmURI,scenarioInstanceBean);
				}
				destroyClient(jazzClient);
				destroyClient(scenarioJazzClient);
			}

			// The firstLevelAttrs string must equal this text, ignoring case, for the GC delta
			// figures to be added.
			if(domainFilter.firstLevelAttrs.equalsIgnoreCase("type=GarbageCollector,name=scavenge")) {
				queryResult = computeGCStats(queryResult, clmURI);
			}

			// In SAAS each top-level result entry becomes its own list element, tagged with the
			// INSTANCEID and ENVIRONMENT environment variables. Otherwise the whole result map is
			// added as one element.
			if (envConfig.equalsIgnoreCase("SAAS")) {
				for(String domain :queryResult.keySet()) {
					ObjectMap result = queryResult.getObjectMap(domain);
					result.append("instanceId", System.getenv("INSTANCEID"));
					result.append("environment", System.getenv("ENVIRONMENT"));
					responseMap.add(result);
				}
			} else {
				responseMap.add(queryResult);
			}

			logger.log(Level.INFO, "Response received from MxBeansService for domain : " + domainName + " for clm instance : " + clmURI + " and the size of response is : "+ queryResult.size());
			// The file name combines the domain id with the domain name, for example
			// "Domain1(java.lang)".
			fileName = domainName + "(" + domainFilter.getName() + ")";
			if(!responseMap.isEmpty()){
				logger.log(Level.INFO, "Generating CSV for : " + fileName);
				if(!envConfig.equalsIgnoreCase("SAAS")){
					csvGenerator.generateCSV(this.destination, fileName, responseMap,clmInstanceName);
				}
				logger.log(Level.INFO, "Done with generating CSV for : " + fileName);
			} else {
				logger.log(Level.SEVERE, "Query returns an empty response. Please check the configuration file");	
			}
		}
		return responseMap;
	}

	// Adds interval figures to the GC entry, using the values from the previous call for the same
	// server URI as the baseline. The first call for a URI records the baseline and reports zeros.
	// Any call counts, whether scheduled or made from a request, so the interval is the time since
	// the last query of that server.
	ObjectMap computeGCStats(ObjectMap queryResult, String clmURI) {

		ObjectMap gcCounts = new ObjectMap();
		long gcCount=0, gcCollectionTime=0, gcCountInInterval=0, gcCollectionTimeInInterval=0;
		double averageCollectionTimeInInterval = 0D;

		if (null != queryResult.getObjectMap(GC_DOMAIN)) {
			gcCount = queryResult.getObjectMap(GC_DOMAIN).getObjectMap(ATTR_MAP).getLong("CollectionCount");
			gcCollectionTime = queryResult.getObjectMap(GC_DOMAIN).getObjectMap(ATTR_MAP).getLong("CollectionTime");
		}

		if (!gcCounter.containsKey(clmURI)) {
			gcCounts.put("currentGCCount", gcCount);
			gcCounts.put("currentGCCollectionTime", gcCollectionTime);
		} else {
			// Example: a baseline of 100 collections taking 500 ms, followed by a reading of 110
			// and 560, gives 10 collections, 60 ms and an average of 6.0. The average stays 0 when
			// the count did not change, which avoids dividing by zero.
			gcCountInInterval = gcCount - gcCounter.get(clmURI).getLong("currentGCCount");
			gcCollectionTimeInInterval = gcCollectionTime - gcCounter.get(clmURI).getLong("currentGCCollectionTime");
			if (gcCountInInterval != 0)
				averageCollectionTimeInInterval = (gcCollectionTimeInInterval*1D) / (gcCountInInterval*1D);
			gcCounts.put("currentGCCount", gcCount);
			gcCounts.put("currentGCCollectionTime", gcCollectionTime);
		}
		// Replacing the entry after each call moves the baseline forward, so the next call
		// measures only the newer collections.
		gcCounter.put(clmURI, gcCounts);

		queryResult.getObjectMap(GC_DOMAIN).getObjectMap(ATTR_MAP).append("Gc count in interval", gcCountInInterval);
		queryResult.getObjectMap(GC_DOMAIN).getObjectMap(ATTR_MAP).append("Gc collection time in interval", gcCollectionTimeInInterval);
		queryResult.getObjectMap(GC_DOMAIN).getObjectMap(ATTR_MAP).append("Gc average collection time in interval", averageCollectionTimeInInterval);
		return queryResult;

	}

	/*
	 * This method is to trigger a start call to the scenarios REST API call through REST Client Framework.
	 */
	public ScenarioInstanceBean startScenario(JazzRestClient restClient,String clmURI) {

		// This empty bean is returned if the call fails with a parse or I/O error; that failure is
		// only logged.
		ScenarioInstanceBean scenarioInstanceBean = new ScenarioInstanceBean();
		ScenarioInstanceBean scenarioInstanceRequestBean = new ScenarioInstanceBean();
		scenarioInstanceRequestBean.setScenarioName(EXPENSIVE_SCENARIO_NAME);
		int statusCode = 0; 

		try {
			URI startURI = URI.create(clmURI + EXPENSIVE_SCENARIO_START_URL);
			RestCall restCall = restClient.doPost(startURI, scenarioInstanceRequestBean).allowRedirectsOnPosts(true);
			// The response body is parsed into a bean whatever the status code; a status other
			// than 200 only skips the success log.
			scenarioInstanceBean = restCall.getResponse(ScenarioInstanceBean.class);
			statusCode = restCall.getResponse().getStatusLine().getStatusCode();
			if (statusCode == SUCCESS) {
				logger.log(Level.INFO, "Expensive scenario has started for server: " + clmURI);
			}
		} catch (ParseException | IOException e) {
			logger.log(Level.SEVERE, "Unable to mark the start of ExpensiveScenario for CLM instance " + clmURI + " and Exception is \n" + e);
		}
		return scenarioInstanceBean;
	}

	/*
	 * This method is to trigger a stop call to the scenarios REST API call through REST Client Framework.
	 */
	public void stopScenario(JazzRestClient restClient,String clmURI, ScenarioInstanceBean scenarioInstanceBean) {

		// Sends the bean returned by startScenario back, with its header key and value set as a
		// request header so the server can match the scenario.
		URI stopURI = URI.create(clmURI + EXPENSIVE_SCENARIO_STOP_URL);
		int statusCode = 0; 
		RestCall restCall;

		try {
			restCall = restClient.doPost(stopURI, scenarioInstanceBean).setHeader(scenarioInstanceBean.getScenarioHeaderKey(), scenarioInstanceBean.getScenarioHeaderValue());
			statusCode = restCall.getResponse().getStatusLine().getStatusCode();
			if (statusCode == SUCCESS) {
				logger.log(Level.INFO, "Expensive scenario has ended for server: "+ clmURI);
			}
		} catch (IOException e) {
			// I/O failures are logged and not thrown, so calling this from getMBeans' finally
			// block cannot replace an exception already in flight.
			logger.log(Level.SEVERE, "Unable to mark the end of ExpensiveScenario for CLM instance " + clmURI + " and Exception is \n" + e);

		}
	}

	// Fetches the current "Domain1" MBean data from every configured server.
	@RestMethod(
			name = "GET",
			path = "/*",
			properties = {
					@Property(name = "HtmlDocSerializer.links", value = "{up:'$R{requestParentURI}',ServerStatus:'/mxbeansdc/getStatus'}")
			}
	)
	public List<ObjectMap> getStatus() {
		// Each instance and server is queried in turn with a new CSVGenerator; outside SAAS this
		// also writes CSV files. A failing server is logged at INFO level and left out, so partial
		// results are still returned.
		List<ObjectMap> mbeanList = new LinkedList<ObjectMap>();
		for(Map.Entry<String, Map<String, List<String>>> clmInstanceEntry : clmInstanceData.entrySet()){
			Map<String, List<String>> serverData = clmInstanceEntry.getValue();
			for(String clmServer : serverData.keySet()){
				try {
					mbeanList.addAll(getMBeans(clmServer, "Domain1", new CSVGenerator(), serverData,clmInstanceEntry.getKey()));
				} catch (Exception e) {
					logger.log(Level.INFO, "Couldn't fetch mbean data for Server : " + clmServer + " and Exception is \n" + e);
				}
			}
		}
		return mbeanList;
	}

	@RestMethod(
			name = "GET",
			path = "/getStatus",
			properties = {
					@Property(name = "HtmlDocSerializer.links", value = "{up:'$R{requestParentURI}',Start:'/mxbeansdc/startDataCollection',Stop:'/mxbeansdc/stopDataCollection'}"),
					@Property(name = "HtmlSerializer.description", value = "Start and Stop service from here")
			}
	)
	public String ServerStatus() {
		// Reports only the flag, which start and stop change; it does not check whether the
		// executors are actually alive.
		if (isDataCollectorRunning){
			return "MBean Data Collector Service is running";
		} else {
			return "MBean Data Collector Service is stopped";
		}
	}

	@RestMethod(
			name = "GET",
			path = "/stopDataCollection",
			properties = {
					@Property(name = "HtmlDocSerializer.links", value = "{up:'/mxbeansdc/getStatus'}")
			}
	)
	public synchronized String stopDataCollection() {
		// Synchronized together with startDataCollection, so concurrent requests cannot interleave
		// a stop with a start.
		if (!isDataCollectorRunning){
			return "MBean Data Collector Service already stopped";
		} else {
			stopSchedular();
			return "MBean Data Collector Service stopped";
		}
	}

	@RestMethod(
			name = "GET",
			path = "/startDataCollection",
			properties = {
					@Property(name = "HtmlDocSerializer.links", value = "{up:'/mxbeansdc/getStatus'}")
			}
	)
	public synchronized String startDataCollection() throws ServletException {
		if (isDataCollectorRunning){
			return "MBean Data Collector Service already started";
		} else {
			// startSchedular returns false only when collection was disabled in the configuration.
			if (startSchedular()){
				return "MBean Data Collector Service started";
			} else {
				return "MBean Data Collector Service cannot be started. Please set EnableMBeanCollection under UsageProperties in mxbean.cfg to true ";
			}
		}
	}

	// Returns false when collection is disabled. Otherwise it rereads envConfig, builds a fresh
	// executor list and schedules tasks for every instance unless the environment is SAAS. In SAAS
	// nothing is scheduled but the service is still marked running, so data is gathered only
	// through requests. Any failure is wrapped in a ServletException.
	private boolean startSchedular() throws ServletException{
		try {
			if (!this.enableDataCollection.equalsIgnoreCase("true")){
				return false;
			}

			logger.log(Level.INFO, "Starting the MBean Data Collector Service");
			this.envConfig = config.getString("envConfig");		
			executors = new ArrayList<ScheduledExecutorService>();
			if (!envConfig.equalsIgnoreCase("SAAS")){
				for(Map.Entry<String, Map<String, List<String>>> clmInstanceEntry : clmInstanceData.entrySet()) {
					scheduleThreads(clmInstanceEntry.getValue(), clmInstanceEntry.getKey());
				}
			}
			isDataCollectorRunning = true;
			logger.log(Level.INFO, "MBean Data Collector Service started");
			return true;
		} catch( Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while starting the MBeans datacollector service");
			throw new ServletException(e);
		}
	}
}
