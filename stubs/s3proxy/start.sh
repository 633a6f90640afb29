#!/usr/bin/env bash
# Starts the S3 stand-in (S3Proxy from Maven Central, the project's test dependency) on
# 127.0.0.1:8085 with the settings in s3proxy.conf, after creating its default bucket "datacube".
# Stop it with Ctrl-C. Its log settings are in logback.xml.
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p /tmp/datacube-s3proxy/datacube
cd "$here/../.."
classpath=$(mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=/dev/stdout)
exec java -Dlogback.configurationFile="$here/logback.xml" -cp "$classpath" org.gaul.s3proxy.Main --properties "$here/s3proxy.conf"
