#!/usr/bin/env bash
# Makes the stand-in server's self-signed TLS certificate if it is missing: a PKCS12 key store
# (stubs/server/target/stub.p12) for the server and GreenMail, and a trust store holding only its
# certificate (stubs/server/target/truststore.p12) for the test JVM. SANs: every host in stubs/hosts
# plus ip:127.0.0.1. Called by start.sh and by the app build (generate-test-resources).
set -eu
STUBS="$(cd "$(dirname "$0")" && pwd)"
DIR="$STUBS/server/target"
PW=stubpass
KEYSTORE="$DIR/stub.p12"
TRUSTSTORE="$DIR/truststore.p12"
[ -f "$KEYSTORE" ] && [ -f "$TRUSTSTORE" ] && exit 0
mkdir -p "$DIR"
rm -f "$KEYSTORE" "$TRUSTSTORE" "$DIR/stub.cer"
SAN=$(awk '!/^#/ && NF >= 2 {for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' "$STUBS/hosts")ip:127.0.0.1
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$SAN" -storetype PKCS12 -keystore "$KEYSTORE" -storepass "$PW" -keypass "$PW" 2>/dev/null
keytool -exportcert -rfc -alias stub -keystore "$KEYSTORE" -storepass "$PW" -file "$DIR/stub.cer" 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$DIR/stub.cer" -storetype PKCS12 \
    -keystore "$TRUSTSTORE" -storepass "$PW" 2>/dev/null
