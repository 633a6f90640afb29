#!/usr/bin/env bash
# Starts the S3 stand-in (S3Proxy from Maven Central, the project's test dependency) on
# 127.0.0.1:8085 with the settings in s3proxy.conf, after creating its default bucket "datacube".
# Stop it with Ctrl-C. Its log settings are in logback.xml.
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p /tmp/datacube-s3proxy/datacube
cd "$here/../.."
mvn -q -B dependency:build-classpath -DincludeScope=test -Dmdep.outputFile=target/s3proxy-classpath.txt
exec java -Dlogback.configurationFile="$here/logback.xml" -cp "$(cat target/s3proxy-classpath.txt)" org.gaul.s3proxy.Main --properties "$here/s3proxy.conf"
