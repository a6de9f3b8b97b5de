#!/bin/sh
# Part of the replacement for the app's backend (stand-in, not the real service): makes the self-signed
# certificate it serves, as a PKCS12 keystore (password "changeit") that the JVM also uses as its trust store.
# Usage: make-cert.sh <path of the .p12 to write>. An existing file is kept; delete it to make a new one.
set -e
out="${1:?usage: make-cert.sh <keystore.p12>}"
[ -f "$out" ] && exit 0
mkdir -p "$(dirname "$out")"
hosts="service.example tv.example tv-service.example portal.example epg-api.example media.example"
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias stub-backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=tv.example, O=Backend replacement" -ext "SAN=${san%,}" \
  -storetype PKCS12 -keystore "$out" -storepass changeit -keypass changeit -noprompt
