package com.ibm.juno.microservice;

import com.ibm.juno.core.ini.ConfigFile;
import com.ibm.juno.server.annotation.RestResource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A microservice serving REST resources in embedded Jetty.
 * <p>
 * The config file is the first command-line argument, else "microservice.cfg"; it is looked for as a file
 * (a leading "/" may also mean the working directory), then on the class path. Its [REST] section says what to serve:
 * <pre>
 * [REST]
 * # the classes served, each at its @RestResource(path)
 * resources = com.foo.FooResource, com.foo.BarResource
 * # the port; missing or 0: a free port
 * port = 10000
 * # the interface listened on; missing: all interfaces
 * host = 127.0.0.1
 * </pre>
 */
public class RestMicroservice {

	private static final Logger logger = Logger.getLogger(RestMicroservice.class.getName());

	private final ConfigFile config;
	private Server server;

	/**
	 * Loads the config file; starts nothing.
	 * @param args The command-line arguments: the config file, or none for "microservice.cfg".
	 */
	public RestMicroservice(String[] args) throws Exception {
		String name = args.length > 0 ? args[0] : "microservice.cfg";
		config = load(name, getClass());
		if (config == null)
			throw new FileNotFoundException("Config file not found: " + name);
	}

	/**
	 * @return The config file of this microservice.
	 */
	public ConfigFile getConfig() {
		return config;
	}

	/**
	 * Serves each resource named by "REST/resources" at its path, and runs its init().
	 */
	public void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(config.getString("REST/host"));
		connector.setPort(config.getInt("REST/port"));
		server.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		for (String name : config.getStringArray("REST/resources")) {
			Servlet servlet = (Servlet)Class.forName(name).getDeclaredConstructor().newInstance();
			if (servlet instanceof Resource)
				((Resource)servlet).microserviceConfig = config;
			RestResource rr = servlet.getClass().getAnnotation(RestResource.class);
			String path = rr == null ? "" : rr.path().replaceAll("/+$", "");
			ServletHolder holder = new ServletHolder(name, servlet);
			holder.setInitOrder(0);
			context.addServlet(holder, (path.isEmpty() || path.startsWith("/") ? path : "/" + path) + "/*");
			logger.log(Level.INFO, "Serving " + name + (rr == null ? "" : " (" + rr.label() + ")") + " at " + path + "/");
		}
		StatisticsHandler stats = new StatisticsHandler();
		stats.setHandler(context);
		server.setHandler(stats);
		server.setStopTimeout(10000);
		server.setStopAtShutdown(true);
		try {
			server.start();
		} catch (Exception e) {
			kill();
			throw e;
		}
		logger.log(Level.INFO, "Microservice listening on port " + getPort());
	}

	/**
	 * @return The port listened on, once started.
	 */
	public int getPort() {
		return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * Stops serving after the requests in progress, and runs the resources' destroy().
	 */
	public void stop() {
		if (server == null)
			return;
		try {
			server.stop();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error stopping the microservice", e);
		}
	}

	/**
	 * Stops serving at once, cutting the requests in progress, and returns.
	 */
	public void kill() {
		if (server == null)
			return;
		server.setStopTimeout(0);
		stop();
	}

	// A config file: a file, else a class path resource; null if there is neither.
	static ConfigFile load(String name, Class<?> c) {
		try {
			for (File f : new File[] {new File(name), new File(name.replaceFirst("^/+", ""))})
				if (f.isFile())
					return new ConfigFile(f);
			URL u = c.getClassLoader().getResource(name.replaceFirst("^/+", ""));
			return u == null ? null : new ConfigFile(u);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
