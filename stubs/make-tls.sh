#!/bin/sh
# Makes the TLS files for the stand-in server (stubs/server), not the maker's real certificates:
# a throw-away root CA, the root certificate and client.pfx that the app loads (ConnectManager),
# and the stand-in's own key, signed by that root and valid for localhost and 127.0.0.1.
# Run from the project's root: sh stubs/make-tls.sh
set -e
APP=src/main/resources/net/ixlavia/cloudcamera/shared/xmlClient
SERVER=stubs/server/standin/server.p12
CLIENT_PASS='<KEYSTORE_PASSWORD>'   # the password ConnectManager.LoadCert gives
SERVER_PASS=standin                 # StandInServer.KEY_PASSWORD
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
mkdir -p "$APP" "$(dirname "$SERVER")"
rm -f "$APP/client.pfx" "$SERVER"

keytool -genkeypair -keystore "$TMP/root.p12" -storepass rootpass -alias root -keyalg RSA -keysize 2048 \
    -validity 7300 -dname "CN=Stand-in Root CA" -ext bc:c
keytool -exportcert -keystore "$TMP/root.p12" -storepass rootpass -alias root -file "$APP/UWatchitRootCA.cer"

keytool -genkeypair -keystore "$SERVER" -storepass "$SERVER_PASS" -alias server -keyalg RSA -keysize 2048 \
    -validity 7300 -dname "CN=localhost"
keytool -certreq -keystore "$SERVER" -storepass "$SERVER_PASS" -alias server -file "$TMP/server.csr"
keytool -gencert -keystore "$TMP/root.p12" -storepass rootpass -alias root -infile "$TMP/server.csr" \
    -outfile "$TMP/server.cer" -validity 7300 -ext san=dns:localhost,ip:127.0.0.1 -ext eku=serverAuth
keytool -importcert -noprompt -keystore "$SERVER" -storepass "$SERVER_PASS" -alias root -file "$APP/UWatchitRootCA.cer"
keytool -importcert -keystore "$SERVER" -storepass "$SERVER_PASS" -alias server -file "$TMP/server.cer"

keytool -genkeypair -keystore "$APP/client.pfx" -storetype pkcs12 -storepass "$CLIENT_PASS" -alias client \
    -keyalg RSA -keysize 2048 -validity 7300 -dname "CN=Stand-in client"
