/*
 * Starts the microservice: main builds the service from the command-line arguments and calls
 * start. When the config's envConfig is "SAAS", the constructor first rebuilds the
 * CLMServerDetails, MxBeanDomain and DomainConditions sections from environment variables. start,
 * stop and kill delegate to RestMicroservice, and kill also logs.
 */
package com.ibm.team.serviceability.mxbean.datacollection;

import com.ibm.juno.core.ini.ConfigFile;
import com.ibm.juno.microservice.RestMicroservice;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MxBeanDataCollector Microservice Main Class
 */
public class MxBeanDataCollectorService extends RestMicroservice {

    private static final Logger logger = Logger.getLogger(MxBeanDataCollectorService.class.getName());

    public MxBeanDataCollectorService(String[] args) throws Exception {
        super(args);

        ConfigFile config = this.getConfig();
        String envConfig = config.getString("envConfig");
        logger.log(Level.FINE, "envConfig : " + envConfig);
        if (envConfig.equalsIgnoreCase("SAAS")) {

            config.removeSection("CLMServerDetails");
            config.removeSection("MxBeanDomain");
            config.removeSection("DomainConditions");
            // serverCount sets how many server variables are read: serverCount=2 reads server0 and
            // server1, and each URL becomes a key in the SAAS section whose value is the shared
            // Userdetails string.
            int applicationCount = Integer.parseInt(System.getenv("serverCount"));
            for (int i = 0; i < applicationCount; i++) {
                String applicationUrl = System.getenv("server" + i);
                String userDetails = System.getenv("Userdetails");
                config.put("SAAS", applicationUrl, userDetails, false);
            }
            // Names SAAS as the only instance, so the section filled above is the one listed.
            config.put("CLMServerDetails", "instances", "SAAS", false);
            String domain = System.getenv("DOMAIN");
            config.put("MxBeanDomain", "Domain1", domain, false);
            // DomainConditions is recreated with a single empty key and value.
            config.put("DomainConditions", "", "", false);
        }
    }

    /**
     * Starts the microservice from the command line.
     */
    public static void main(String[] args) throws Exception {
        new MxBeanDataCollectorService(args).start();
    }

    @Override /* Microservice */
    public void start() throws Exception {
        super.start();
    }

    @Override /* Microservice */
    public void stop() {
        super.stop();
    }

    @Override /* Microservice */
    public void kill() {
        super.kill();
        // The message is logged after super.kill has returned.
        logger.log(Level.INFO, "Killing MxBeanDataCollector Microservice");
    }

}
