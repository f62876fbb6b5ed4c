package com.ibm.juno.microservice;

import com.ibm.juno.core.ini.ConfigFile;
import com.ibm.juno.server.RestServlet;
import com.ibm.juno.server.annotation.RestResource;

/**
 * A REST resource served by a {@link RestMicroservice}.
 */
public class Resource extends RestServlet {

	private static final long serialVersionUID = 1L;

	transient ConfigFile microserviceConfig;
	private transient ConfigFile config;

	/**
	 * @return The config file named by {@link RestResource#config()} (null if it is not found),
	 * 	else the config file of the microservice serving this resource.
	 */
	public ConfigFile getConfig() {
		RestResource rr = getClass().getAnnotation(RestResource.class);
		if (rr == null || rr.config().isEmpty())
			return microserviceConfig;
		if (config == null)
			config = RestMicroservice.load(rr.config(), getClass());
		return config;
	}
}
