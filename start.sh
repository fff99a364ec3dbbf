#!/usr/bin/env bash
# The start (README): builds, then runs the app as Android starts it under Robolectric, with three
# stand-in speakers, a new one waiting for setup and the music services' stand-in server, taking commands on standard input.
# Its arguments are options for java, e.g. -Dplayfi.start.newSpeakers=2 (two new speakers waiting for setup).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -ntp -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false "$@" \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath):target/ext/aars.jar:target/testext/monitor.jar" \
  com.solrovia.playfi.AppStart
