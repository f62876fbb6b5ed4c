#!/bin/bash
# Starts the application server stand-in (stubs/elm-server, port 9081, /app1 and /app2, data ../stubs/elm-server/beans.json)
# and the MBean data collector microservice (port 10000) with the files here: mxbean.cfg, asyncTask.cfg,
# resource/log4j2.properties. Build first: mvn -B -q install -DskipTests (in the repository root).
# CSV files are written to csv/, thread dumps to logs/. Ctrl-C stops both.
set -e
cd "$(dirname "$0")"
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" elmserver.ElmServer 9081 ../stubs/elm-server/beans.json admin:secret /app1 /app2 &
ELM=$!
trap 'kill $ELM' EXIT INT TERM
while ! (echo > /dev/tcp/127.0.0.1/9081) 2>/dev/null; do kill -0 $ELM || exit 1; sleep 0.2; done
java -cp "$CP" com.ibm.team.serviceability.mxbean.datacollection.MxBeanDataCollectorService mxbean.cfg
