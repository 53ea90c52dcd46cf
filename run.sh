#!/usr/bin/env bash
# ./run.sh test           builds and runs the tests
# ./run.sh start SCRIPT   starts the app under Robolectric and runs SCRIPT (see README.md)
set -e
cd "$(dirname "$0")"
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}"
# Maven's own Guava warns on JDK 25 otherwise
export MAVEN_OPTS="--sun-misc-unsafe-memory-access=allow"
case "$1" in
  test) mvn -B test ;;
  start) mvn -B -q test-compile exec:exec@start -Dscript="$(realpath "$2")" ;;
  *) echo "usage: $0 test | start SCRIPT" >&2; exit 2 ;;
esac
