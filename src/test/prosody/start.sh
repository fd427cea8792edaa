#!/bin/sh
# Starts the test XMPP server: Debian's prosody (+ prosody-modules for mod_privacy_lists) as a
# daemon on 127.0.0.1, virtual host "localhost", on a free port, with a fresh self-signed
# certificate and fresh data: users alice, bob and carol, password "secret"; alice and bob are
# contacts of each other (group "Friends").
# Usage: start.sh [RUN_DIR]   (default /tmp/eim-prosody). Writes RUN_DIR/port, RUN_DIR/localhost.crt
# (read by the tests) and RUN_DIR/truststore.p12 (password changeit, for -Djavax.net.ssl.trustStore).
# Stop: kill "$(cat RUN_DIR/prosody.pid)".
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${1:-/tmp/eim-prosody}
if [ -f "$RUN/prosody.pid" ]; then kill "$(cat "$RUN/prosody.pid")" 2>/dev/null || true; sleep 1; fi
rm -rf "$RUN"
mkdir -p "$RUN/data"
PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
  -keyout "$RUN/localhost.key" -out "$RUN/localhost.crt" 2>/dev/null
keytool -importcert -noprompt -alias localhost -file "$RUN/localhost.crt" -keystore "$RUN/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
sed -e "s|@RUN@|$RUN|g" -e "s|@PORT@|$PORT|g" "$HERE/prosody.cfg.lua" > "$RUN/prosody.cfg.lua"
sed -i "s|@STUBS@|$HERE/../../../stubs|g" "$RUN/prosody.cfg.lua"
for user in alice bob carol; do
  prosodyctl --config "$RUN/prosody.cfg.lua" register "$user" localhost secret >/dev/null 2>&1
done
mkdir -p "$RUN/data/localhost/roster"
for pair in alice:bob bob:alice; do
  cat > "$RUN/data/localhost/roster/${pair%%:*}.dat" <<ROSTER
return {
	[false] = { version = 1; };
	["${pair##*:}@localhost"] = { subscription = "both"; groups = { ["Friends"] = true; }; };
};
ROSTER
done
# Facebook's host 127.0.0.1 (prosody keeps it in the folder 127%2e0%2e0%2e1): alice and bob, contacts of each other.
mkdir -p "$RUN/data/127%2e0%2e0%2e1/roster"
for pair in alice:bob bob:alice; do
  prosodyctl --config "$RUN/prosody.cfg.lua" register "${pair%%:*}" 127.0.0.1 secret >/dev/null 2>&1
  cat > "$RUN/data/127%2e0%2e0%2e1/roster/${pair%%:*}.dat" <<ROSTER
return {
	[false] = { version = 1; };
	["${pair##*:}@127.0.0.1"] = { subscription = "both"; groups = { ["Friends"] = true; }; };
};
ROSTER
done
prosody --config "$RUN/prosody.cfg.lua" -D >/dev/null 2>&1
i=0
until python3 -c "import socket; socket.create_connection(('127.0.0.1', $PORT), 1)" 2>/dev/null; do
  i=$((i + 1)); [ $i -lt 50 ] || { cat "$RUN/prosody.log" >&2; exit 1; }; sleep 0.2
done
echo "$PORT" > "$RUN/port"
echo "prosody on 127.0.0.1:$PORT (run dir $RUN)"
