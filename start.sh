#!/usr/bin/env bash
# Builds the MIDlet, starts the search server's stand-in (stubs/SearchServer.java) on 127.0.0.1:20006
# and opens the app in MicroEmulator's window; the stand-in stops when the window closes.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
java stubs/SearchServer.java &
trap 'kill $!' EXIT
mvn -q exec:exec
