#!/bin/bash
# Starts the stand-in server (stubs/server/Server.java), runs the given command, stops the server, exits with the command's status.
cd "$(dirname "$0")/.." || exit 1
[ -f stubs/standin.p12 ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext SAN=dns:api.voiceapp.example,dns:vop.baidu.com,dns:tsn.baidu.com,dns:api.bmob.cn,dns:localhost \
  -keystore stubs/standin.p12 -storetype PKCS12 -storepass standin -keypass standin >/dev/null 2>&1 || exit 1
log=/tmp/standin-server.log
java stubs/server/Server.java >"$log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
trap 'exit 130' INT TERM
for i in $(seq 120); do
  kill -0 $pid 2>/dev/null || { echo "stand-in server failed:" >&2; cat "$log" >&2; exit 1; }
  grep -q listening "$log" && break
  [ $i = 120 ] && { echo "stand-in server not ready after 60 s" >&2; exit 1; }
  sleep 0.5
done
"$@"
