#!/usr/bin/env bash
# Starts the stand-in server (stubs/server) in the background and prints its pid once it is up:
# it truncates the log (stubs/server/target/server.log), makes the certificate if missing, builds
# the server, starts it with exec:java and waits for its "READY <pid>" line. Exits non-zero if
# the server is not up within 120 s. Mail accounts for GreenMail: STUB_MAIL_USERS="addr:pw,..."
# (default: the tests' account user@gmail.com:stubmail).
set -u
STUBS="$(cd "$(dirname "$0")" && pwd)"
POM="$STUBS/server/pom.xml"
LOG="$STUBS/server/target/server.log"
mkdir -p "$STUBS/server/target"
: > "$LOG"
bash "$STUBS/cert.sh" || exit 1
# Fetch every dependency (runtime scope too), build and fetch the plugin first with Maven's normal
# name lookup; the server's own run below resolves through stubs/hosts only, so it must run offline.
mvn -B -q -f "$POM" dependency:resolve compile exec:help >> "$LOG" 2>&1 || { cat "$LOG" >&2; exit 1; }
: > "$LOG"
MAVEN_OPTS="-Djdk.net.hosts.file=$STUBS/hosts" nohup mvn -B -q -o -f "$POM" exec:java \
    "-Dstub.mail.users=${STUB_MAIL_USERS:-user@gmail.com:stubmail}" < /dev/null >> "$LOG" 2>&1 &
launched=$!
for _ in $(seq 240); do
    pid=$(sed -n 's/.*READY \([0-9][0-9]*\).*/\1/p' "$LOG" | head -1)
    if [ -n "$pid" ]; then
        echo "$pid"
        exit 0
    fi
    kill -0 "$launched" 2>/dev/null || break
    sleep 0.5
done
echo "stand-in server did not start; log: $LOG" >&2
tail -20 "$LOG" >&2
kill "$launched" 2>/dev/null
exit 1
