#!/usr/bin/env bash
# Builds the library and runs the example (example/DataCubeExample.java) against it.
set -e
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" example/DataCubeExample.java
