#!/usr/bin/env bash
# Builds the project and launches MainActivity under Robolectric; arguments are launch extras
# (name=value), and stdin carries the Dart side's calls and the device's events (see README.md).
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    app.link.link_app.Start "$@"
