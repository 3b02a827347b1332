#!/usr/bin/env bash
# Runs a command with the stand-in server up: starts it (start.sh), runs the command, stops the
# server, and exits with the command's status. Usage: bash stubs/with-server.sh mvn -B test
set -u
pid=$(bash "$(dirname "$0")/start.sh") || exit 1
stop() {
    kill "$pid" 2>/dev/null
    for _ in $(seq 40); do
        kill -0 "$pid" 2>/dev/null || return
        sleep 0.25
    done
    kill -9 "$pid" 2>/dev/null
}
trap stop EXIT
"$@"
