#!/usr/bin/env bash
# Stand-in setting: makes a self-signed certificate for the stand-in server's https hosts (run by Maven
# before the tests; nothing here is committed). keystore.p12 is the server's key, truststore.p12 the
# certificate that the app's JVM trusts through -Djavax.net.ssl.trustStore.
# Usage: stubs/keys.sh TARGET_DIR
set -euo pipefail
dir=$1/stubs
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
names=dns:localhost
for host in registration.example server.example app-backend.example backend.example meet-backend.example app-server.example smtp.gmail.com; do
    names=$names,dns:$host,dns:www.$host
done
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext "SAN=$names" -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/stub.cer"
keytool -importcert -noprompt -alias stub -file "$dir/stub.cer" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass changeit
