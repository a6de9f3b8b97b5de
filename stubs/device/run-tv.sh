#!/bin/sh
# Stand-in for a TV and its remote control (not part of the app): builds the app and its test class path,
# makes the backend replacement's certificate, and runs stubs.device.TvRemote (the launcher activity under
# Robolectric on a TV-sized screen, with the backend replacement on 127.0.0.1:443, so run it as root).
# Remote-control lines come from standard input, or from the file given as the first argument; see the top
# of java/stubs/device/TvRemote.java for the commands.
# Usage: stubs/device/run-tv.sh [KEYS_FILE]
#   BUILD_DIR=/tmp/b  builds into another directory than target/ (passed to Maven as -DbuildDir)
#   MVN_ARGS="-o ..." more Maven options (for example -o, -DmainSrc=...)
set -e
root=$(cd "$(dirname "$0")/../.." && pwd)
build=${BUILD_DIR:-$root/target}
keys=""
[ -n "$1" ] && keys="-Dtv.keys=$(realpath "$1")"
(
  cd "$root"
  mvn -q $MVN_ARGS -DbuildDir="$build" test-compile -DskipTests >&2
  mvn -q $MVN_ARGS -DbuildDir="$build" dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile="$build/tv-classpath.txt" >&2
  sh stubs/backend/make-cert.sh "$build/stub-cert.p12" >&2
) < /dev/null  # standard input is kept for the remote-control lines
# The same JVM options that surefire gets (pom.xml: argLine and the property stub.jvm).
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Duser.timezone=Europe/Sofia \
  -Djdk.net.hosts.file="$root/stubs/backend/hosts" -Djavax.net.ssl.trustStore="$build/stub-cert.p12" \
  -Djavax.net.ssl.trustStorePassword=changeit -Dstub.data="$root/stubs/backend/data.json" $keys \
  -cp "$build/test-classes:$build/classes:$(cat "$build/tv-classpath.txt")" \
  org.junit.runner.JUnitCore stubs.device.TvRemote
