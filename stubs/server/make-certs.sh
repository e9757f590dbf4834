#!/usr/bin/env bash
# Makes the replacement server's own CA and its server certificate (127.0.0.1, localhost), with the JDK's keytool.
# tls/server.p12 (password "taxophone") holds the server's key and chain; the CA's root certificate goes to the app
# as src/main/res/raw/tm_ca_root_cert, which its API clients trust. Run once; the results are committed.
set -euo pipefail
cd "$(dirname "$0")"
pw=taxophone; days=7300
rm -f tls/ca.p12 tls/server.p12 tls/ca.pem tls/server.pem
keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -dname "CN=Taxophone Replacement Server CA" \
  -ext bc:c -ext ku:c=keyCertSign,cRLSign -validity $days -keystore tls/ca.p12 -storetype PKCS12 -storepass $pw
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -dname "CN=127.0.0.1" -validity $days \
  -keystore tls/server.p12 -storetype PKCS12 -storepass $pw
keytool -exportcert -alias ca -keystore tls/ca.p12 -storepass $pw -rfc > tls/ca.pem
keytool -certreq -alias server -keystore tls/server.p12 -storepass $pw \
  | keytool -gencert -alias ca -keystore tls/ca.p12 -storepass $pw -validity $days -rfc \
      -ext san=ip:127.0.0.1,dns:localhost -ext eku=serverAuth -ext ku:c=digitalSignature,keyEncipherment > tls/server.pem
keytool -importcert -alias ca -file tls/ca.pem -keystore tls/server.p12 -storepass $pw -noprompt
keytool -importcert -alias server -file tls/server.pem -keystore tls/server.p12 -storepass $pw -noprompt
mkdir -p ../../src/main/res/raw
mv tls/ca.pem ../../src/main/res/raw/tm_ca_root_cert
rm -f tls/ca.p12 tls/server.pem
