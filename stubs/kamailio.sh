#!/bin/sh
# Starts the stand-in SIP server (Debian's kamailio with stubs/kamailio.cfg) on 127.0.0.1:
# UDP/TCP 5060, TLS 5061. A self-signed certificate is made at each start in a temp dir
# (nothing committed); Java clients trust it through the PKCS12 store written beside it:
#   java -Djavax.net.ssl.trustStore=/tmp/quarivia-kamailio/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit ...
# Needs: apt-get install -y kamailio kamailio-tls-modules openssl (keytool comes with Java).
# Usage: stubs/kamailio.sh [start|stop]. kamcmd talks to it through $DIR/kamailio_ctl.
set -e
DIR=/tmp/quarivia-kamailio
HERE=$(cd "$(dirname "$0")" && pwd)
if [ -f "$DIR/kamailio.pid" ]; then
    kill "$(cat "$DIR/kamailio.pid")" 2>/dev/null || true
    sleep 1
fi
[ "$1" = "stop" ] && exit 0
rm -rf "$DIR"
mkdir -p "$DIR"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=127.0.0.1" \
    -addext "subjectAltName=IP:127.0.0.1" -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias kamailio -file "$DIR/cert.pem" -keystore "$DIR/trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
kamailio -f "$HERE/kamailio.cfg" -P "$DIR/kamailio.pid" -w "$DIR" \
    -A "TLSCERT=\"$DIR/cert.pem\"" -A "TLSKEY=\"$DIR/key.pem\"" -A "CTLSOCK=\"unix:$DIR/kamailio_ctl\"" \
    -E 2>"$DIR/kamailio.log"
sleep 1
kill -0 "$(cat "$DIR/kamailio.pid")" && echo "kamailio running (log $DIR/kamailio.log, kamcmd -s unix:$DIR/kamailio_ctl ul.dump)"
