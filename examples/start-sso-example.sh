#!/bin/bash
# Starts the authorization server stand-in (stubs/auth-server, its sample users, on the port of auth_url in
# examples/sso-example.cfg) and the SSO example web application (examples.SsoWebAppExample, on the port there).
# Build first: mvn -B -q install -DskipTests (in the repository root). Ctrl-C stops both.
set -e
cd "$(dirname "$0")/.."
CFG=examples/sso-example.cfg
CP="examples/target/classes:$(cat examples/target/classpath.txt)"
AUTH_PORT=$(sed -n 's|^auth_url *= *http://127\.0\.0\.1:\([0-9]*\)/.*|\1|p' $CFG)
java -cp "$CP" authserver.AuthServer "$AUTH_PORT" stubs/auth-server/src/main/resources/authserver/users.properties &
AUTH=$!
trap 'kill $AUTH 2>/dev/null' EXIT INT TERM
while ! (echo > /dev/tcp/127.0.0.1/$AUTH_PORT) 2>/dev/null; do kill -0 $AUTH || exit 1; sleep 0.2; done
java -cp "$CP" examples.SsoWebAppExample $CFG
