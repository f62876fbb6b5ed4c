/*
 * Reads asyncTask.cfg when the servlet starts and, if UsageProperties/EnableThreadRecorder is
 * "true", schedules periodic thread-dump collection from every configured server. init calls
 * readConfigFile, which fills elmInstanceData (instance name, then server URI, then username and
 * password), and then startSchedular, which loops over that map and creates one executor per
 * instance. Each server gets a ThreadRecorderTask that GETs RECORDER_SERVICE_URL and logs the
 * parsed JSON through asyncTaskLogger, with ThreadContext keys for routing. The executors list and
 * the isRecorderRunning flag are shared by the start, stop and status endpoints and by destroy.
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

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * The config attribute names the file that getConfig() reads in init, so a missing asyncTask.cfg
 * makes init fail.
 */
@RestResource(path = "/asynctaskrec", label = "Asynchronous Task Recorder Service", description = "Task Recorder Service to log thread dump", config = "/asyncTask.cfg", properties = { @Property(name = "RestServlet.allowMethodParam", value = "*") })
public class AsyncTaskRecorderResource extends Resource {

    private static final long serialVersionUID = 1L;
    private ConfigFile config;
    private ObjectMap serverInstanceData;
    // Built by populateServerData in config order; each inner list holds the username at index 0
    // and the password at index 1, and servers with unusable credentials are left out.
    private HashMap<String, Map<String, List<String>>> elmInstanceData;
    // scheduleThreads appends one executor per instance on every start; stopSchedular shuts them
    // down but never removes them from the list.
    private ArrayList<ScheduledExecutorService> executors = new ArrayList<ScheduledExecutorService>();
    private static final String RECORDER_SERVICE_URL = "/repodebug/mxBeans/elmThreadDump";
    private static final int DEFAULT_INTERVAL = 120;
    // Kept as text and compared case-insensitively with "true", so any other value disables the
    // recorder.
    private String enableThreadRecorder = "false";
    // Set by startSchedular and cleared by stopSchedular; the status, start and stop endpoints
    // read it.
    private boolean isRecorderRunning = false;
    Logger asyncTaskLogger;
    Logger rootLogger;

    @Override
    public void init() throws ServletException {
        super.init();

        try {
            // Logging is set up first so that rootLogger exists before any error path below tries
            // to log.
            setUpLogging();
            config = getConfig();
            if (null == config) {
                rootLogger.log(Level.ERROR, "asyncTask.cfg file not found");
                throw new Exception("asyncTask.cfg file not found");
            }

            enableThreadRecorder = config.getString("UsageProperties/EnableThreadRecorder", enableThreadRecorder);
            if (enableThreadRecorder.equalsIgnoreCase("true")) {
                // Must run before startSchedular, because startSchedular iterates elmInstanceData,
                // which this call fills.
                readConfigFile();
                startSchedular();
            } else {
                rootLogger.log(Level.INFO, "AsyncTaskRecorder service is disabled");
            }
        } catch (Exception e) {
            rootLogger.log(Level.ERROR, "Exception occurred while initializing the AsyncTaskRecorder service");
            // Wrapping the failure stops the servlet from initializing, whether the config is
            // missing, an instance is invalid or scheduling failed.
            throw new ServletException(e);
        }
    }

    /*
     * Task that fetches and logs the thread dump of one ELM server
     */
    public class ThreadRecorderTask implements Runnable {
        private String elmInstanceName;
        private String elmServerURI;
        private String username;
        private String password;

        public ThreadRecorderTask(String elmInstanceName, String elmServer, String username, String password) {
            this.elmInstanceName = elmInstanceName;
            this.elmServerURI = elmServer;
            this.username = username;
            this.password = password;
        }

        @Override
        public void run() {
            // Catching everything keeps the task scheduled, because scheduleWithFixedDelay cancels
            // all later runs once a run throws.
            try {
                logThreadDumpAsJson(elmInstanceName, elmServerURI, username, password);
            } catch (Exception e) {
                rootLogger.log(Level.ERROR, "Exception occurred while executing task on elm server : " + elmServerURI + "\n" + e);
            }
        }
    }

    /*
     * Method to schedule the thread recorder tasks
     */

    private void scheduleThreads(Map<String, List<String>> serverData, String elmInstanceName) {
        // Scheduled ExecutorService is created
        ScheduledExecutorService executor = Executors.newScheduledThreadPool((serverData.size()));

        // The pool has one thread per server, so a slow server does not delay the others; a
        // configured interval of 0 falls back to DEFAULT_INTERVAL, 120 seconds.
        int intervalTime = 0;

        intervalTime = config.getInt("UsageProperties/interval");
        if (intervalTime == 0) {
            intervalTime = DEFAULT_INTERVAL;
        }

        for (String elmServer : serverData.keySet()) {
            try {
                // The URI is built only to validate it; an unparseable entry is logged and
                // skipped, so no task is scheduled for it.
                new URI(elmServer);
            } catch (URISyntaxException e) {
                rootLogger.log(Level.ERROR, "Invalid ELM URI entry " + elmServer + " found in [ELMServerDetails] section of configuration file  \n" + e);
                continue;
            }

            List<String> credentialsList = serverData.get(elmServer);

            // The list always has two entries, because populateServerData stores only complete
            // username and password pairs.
            String username = credentialsList.get(0);
            String password = credentialsList.get(1);

            // An initial delay of 0 starts the first fetch at once; each later run starts
            // intervalTime seconds after the previous run ends, so runs never overlap.
            ThreadRecorderTask task = new ThreadRecorderTask(elmInstanceName, elmServer, username, password);

            // Thread would be scheduled at the corresponding interval time configured
            executor.scheduleWithFixedDelay(task, 0, intervalTime, TimeUnit.SECONDS);
        }

        // The executor is recorded even if every server was skipped, so stopSchedular still shuts
        // it down.
        executors.add(executor);

    }

    /*
     * Method to read all the server instances with the server details from asyncTask.cfg
     */

    private void readConfigFile() throws Exception {
        serverInstanceData = new ObjectMap();
        // An empty instance list aborts init through the exception below.
        String[] instances = config.getStringArray("ELMServerDetails/instances");
        if (instances.length == 0) {
            throw new Exception(
                    "Instance name is missing. Please check \"[ELMServerDetails] instances =\" section in the config file and provide instance name");

        }

        for (String elmInstance : instances) {

            // Each listed instance needs its own section, whose keys are server URIs and whose
            // values are "username:password".
            if (null == config.getSectionMap(elmInstance)) {
                throw new Exception("Missing details for instance [" + elmInstance + "]. Please provide server details below [" + elmInstance + "] in the config file ");
            }
            serverInstanceData.put(elmInstance, config.getSectionMap(elmInstance));
        }

        populateServerData(serverInstanceData);
    }

    /*
     * Populate all the server instances and their corresponding ELM servers and credentials from asyncTask.cfg
     */

    private Map<String, Map<String, List<String>>> populateServerData(ObjectMap serverInstanceData) {
        elmInstanceData = new LinkedHashMap<String, Map<String, List<String>>>();
        for (Map.Entry<String, Object> configInstanceEntry : serverInstanceData.entrySet()) {

            Map<String, List<String>> serverData = new LinkedHashMap<String, List<String>>();
            String elmInstanceName = configInstanceEntry.getKey();
            ObjectMap configDataEntryMap = (ObjectMap) configInstanceEntry.getValue();
            for (Map.Entry<String, Object> configDataEntry : configDataEntryMap.entrySet()) {

                String uri = configDataEntry.getKey();
                String username = null;
                String password = null;
                List<String> credential = new ArrayList<String>();
                String credentialData = configDataEntry.getValue().toString();
                if (credentialData.contains(":")) {
                    // A limit of 2 splits only at the first colon, so "admin:pa:ss" gives user
                    // "admin" and password "pa:ss", while ":x" gives an empty username and the
                    // entry is skipped.
                    String[] credentialList = credentialData.split(":", 2);
                    if (credentialList.length == 2) {
                        username = credentialList[0];
                        password = credentialList[1];
                    }
                }

                if (username == null || password == null || username.isEmpty() || password.isEmpty()) {
                    rootLogger.log(Level.ERROR,
                            "Please provide a valid username and password for the elm server " + uri + " in [ELMServerDetails] section of config file");
                    continue;
                }
                credential.add(username);
                credential.add(password);
                serverData.put(uri, credential);
            }
            // An instance whose servers were all rejected still gets an entry, holding an empty
            // map.
            elmInstanceData.put(elmInstanceName, serverData);
        }

        return elmInstanceData;
    }

    /*
     * This method runs inside the task to get the thread dump and log the thread dump as JSON
     */

    private void logThreadDumpAsJson(final String elmInstanceName, String elmServerURI, String username, String password) {
        // A new client is created for each run and closed in the finally block, so no connection
        // state carries from one run to the next.
        JazzRestClient jazzClient = createRestClient(elmServerURI, username, password);

        URI recorderURI = URI.create(elmServerURI + RECORDER_SERVICE_URL);
        jazzClient.setHeader("Accept", "application/json");
        try {
            RestCall serverResponse = jazzClient.doGet(recorderURI).allowRedirectsOnPosts(true);

            // A missing response or a non-200 status raises a RestException, which
            // ThreadRecorderTask.run catches and logs.
            if (serverResponse.getResponse() == null) {
                throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid response received from MxBeansService API");
            }

            int statusCode = serverResponse.getResponse().getStatusLine().getStatusCode();
            if (statusCode != HttpServletResponse.SC_OK) {
                throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid response received from MxBeansService API");
            }

            // Takes the last path segment with its leading slash: a server URI ending in "/ccm"
            // gives "/ccm", and one ending in "/" gives just "/".
            String appContext = elmServerURI.substring(elmServerURI.lastIndexOf('/'), elmServerURI.length());

            /*
             * create folder structure
             */

            String file = "logs" + File.separator + elmInstanceName + File.separator + recorderURI.getHost() + elmServerURI.substring(elmServerURI.lastIndexOf('/'), elmServerURI.length());
            // Builds the path logs/instance/host/context relative to the working directory and
            // creates it as a directory; the same string becomes the ROUTINGKEY.
            File logFile = new File(file);
            if (!logFile.exists()) {
                logFile.mkdirs();
            }
            // The body is parsed into an ObjectMap before logging, so invalid JSON ends in the
            // ParseException handler instead of being logged.
            ObjectMap record = JsonParser.DEFAULT.parse(serverResponse.getResponseAsString(), ObjectMap.class);

            // ThreadContext is per thread, so these keys are set on the pool thread just before
            // logging for log4j to route on. They are not cleared, and stay on that thread until
            // the next run overwrites them.
            ThreadContext.put("ROUTINGKEY", file);
            ThreadContext.put("APPCONTEXT", appContext);
            ThreadContext.put("ELMINSTANCE", elmInstanceName);

            asyncTaskLogger.info(record);

        } catch (ParseException | IOException e) {
            throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error while performing REST call : " + recorderURI + ". \n" + e.getMessage());

        } finally {
            // Runs on success and on every exception path, including the RestExceptions thrown
            // above.
            destroyClient(jazzClient);
        }
    }

    private void destroyClient(JazzRestClient client) {
        if (client != null) {
            client.closeQuietly();
        }
    }

    public JazzRestClient createRestClient(String uri, String username, String password) {
        try {
            // The JSON serializer and parser classes set how request and response bodies are
            // converted; construction failures are rethrown as RestException.
            return new JazzRestClient(uri, username, password, JsonSerializer.class, JsonParser.class);
        } catch (InstantiationException | IOException e) {
            throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occurred while creating REST Client for " + uri + " server : \n" + e.getMessage());

        }

    }

    @Override
    public void destroy() {
        // Executors are stopped before LogManager.shutdown, so tasks still finishing during the
        // wait can still log.
        if (enableThreadRecorder.equalsIgnoreCase("true")) {
            rootLogger.log(Level.INFO, "Stopping AsyncTaskRecorder service");
            stopSchedular();
            rootLogger.log(Level.INFO, "AsyncTaskRecorder service stopped");
            LogManager.shutdown();
        }

        super.destroy();
    }

    private void stopSchedular() {
        rootLogger.log(Level.INFO, "Number of executors being used : " + executors.size());
        int count = 1;
        for (ScheduledExecutorService executor : executors) {

            rootLogger.log(Level.INFO, "Handling executor " + count + "...");

            // Executors already shut down by an earlier stopRecorder are skipped, since the list
            // still holds them.
            if (!executor.isShutdown()) {

                executor.shutdown();
                // shutdown stops further fixed-delay runs; awaitTermination then waits up to 60
                // seconds for each executor, and a timeout is not checked before moving on.
                try {
                    //wait for maximum 60 seconds
                    executor.awaitTermination(60, TimeUnit.SECONDS);

                } catch (InterruptedException e) {
                    rootLogger.log(Level.FATAL, "Failed to shutdown executor service " + e);
                } finally {
                    executor = null;
                }

            }
            rootLogger.log(Level.INFO, "Done with executor " + count + ".\n");
            count++;
        }
        isRecorderRunning = false;
        rootLogger.log(Level.INFO, "Done with all the executors. Good Bye ... ");
    }

    public void setUpLogging() {
        // The property is set before the loggers are obtained; startSchedular calls this again, so
        // a restart after stopRecorder's LogManager.shutdown fetches the loggers again.
        System.setProperty("log4j2.configurationFile", "resource/log4j2.properties");
        asyncTaskLogger = LogManager.getLogger(AsyncTaskRecorderResource.class);
        rootLogger = LogManager.getRootLogger();
    }

    // A catch-all GET that returns fixed text; the links property adds a navigation link to
    // getStatus.
    @RestMethod(name = "GET", path = "/*", properties = @Property(name = "HtmlDocSerializer.links", value = "{up:'$R{requestParentURI}',ServiceStatus:'/asynctaskrec/getStatus'}"))
    public String AsycTaskRecorderPage() {
        return "Click on SERVICESTATUS link to know running status ";
    }

    @RestMethod(name = "GET", path = "/getStatus", properties = { @Property(name = "HtmlDocSerializer.links", value = "{up:'$R{requestParentURI}',Start:'/asynctaskrec/startRecorder',Stop:'/asynctaskrec/stopRecorder',}"),
            @Property(name = "HtmlSerializer.description", value = "Start and Stop service from here") })
    public String ServerStatus() {
        // Reports only the flag; it does not check whether individual tasks are succeeding.
        if (isRecorderRunning)
            return "Asynchronous Task Recorder is running";
        return "Asynchronous Task Recorder is stopped";
    }

    @RestMethod(name = "GET", path = "/stopRecorder", properties = { @Property(name = "HtmlDocSerializer.links", value = "{up:'/asynctaskrec/getStatus'}") })
    public synchronized String stopRecorder() {
        if (!isRecorderRunning)
            return "Asynchronous Task Recorder is already stopped";

        stopSchedular();
        // Log4j is shut down here as well, and the next startSchedular obtains the loggers again
        // through setUpLogging.
        LogManager.shutdown();
        return "Asynchronous Task Recorder Stopped";
    }

    @RestMethod(name = "GET", path = "/startRecorder", properties = { @Property(name = "HtmlDocSerializer.links", value = "{up:'/asynctaskrec/getStatus'}") })
    public synchronized String startRecorder() throws ServletException {
        if (isRecorderRunning)
            return "Asynchronous Task Recorder is already started";

        // Returns false only when the recorder was disabled in config; enableThreadRecorder is
        // read only in init.
        if(startSchedular()){
            return "Asynchronous Task Recorder Started";
        } else{
            return "Asynchronous Task Recorder cannot be started. Please set 'EnableThreadRecorder' under [UsageProperties] in asyncTask.cfg to true ";
        }

    }

    private boolean startSchedular() throws ServletException {
        if (enableThreadRecorder.equalsIgnoreCase("true")) {
            setUpLogging();
            rootLogger.log(Level.INFO, "Starting AsyncTaskRecorder service");
            // elmInstanceData is filled only by readConfigFile in init, which runs only when the
            // recorder is enabled, so this loop runs only after it.
            for (Map.Entry<String, Map<String, List<String>>> elmInstanceEntry : elmInstanceData.entrySet()) {
                try {
                    scheduleThreads(elmInstanceEntry.getValue(), elmInstanceEntry.getKey());
                } catch (Exception e) {
                    rootLogger.log(Level.ERROR, "Exception occurred while starting AsyncTaskRecorder service");
                    // A failure ends the loop early and leaves isRecorderRunning false.
                    throw new ServletException(e);
                }
            }
            isRecorderRunning = true;
            rootLogger.log(Level.INFO, "AsyncTaskRecorder service started");
            return true;
        }
        return false;
    }
}
