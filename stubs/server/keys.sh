#!/usr/bin/env bash
# Stand-in for the maker's server voice-server.example (its TLS identity): makes, at build time, the
# key store of the local stand-in server (stubs/server), the trust store that lets the app's JVM
# trust it, and the hosts file that points voice-server.example at 127.0.0.1. Nothing is committed.
# Usage: keys.sh <keytool> <target dir>. Idempotent: keeps an existing pair.
set -euo pipefail
keytool="$1"; out="$2/stub-server"; pass=stubserver; log="$2/stub-server/keytool.log"
mkdir -p "$out"
printf '127.0.0.1 voice-server.example\n127.0.0.1 localhost %s\n' "$(hostname)" > "$2/hosts"
[ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ] && exit 0
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
{ "$keytool" -genkeypair -alias voice-server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=voice-server.example" -ext "SAN=dns:voice-server.example,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$out/server.p12" -storepass "$pass" -keypass "$pass" &&
  "$keytool" -exportcert -rfc -alias voice-server -keystore "$out/server.p12" -storepass "$pass" \
    -file "$out/server.crt" &&
  "$keytool" -importcert -noprompt -alias voice-server -file "$out/server.crt" \
    -storetype PKCS12 -keystore "$out/trust.p12" -storepass "$pass"
} >"$log" 2>&1 || { cat "$log" >&2; rm -f "$out/server.p12" "$out/trust.p12"; exit 1; }
