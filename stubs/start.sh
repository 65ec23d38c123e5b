#!/bin/sh
# Starts the stand-ins of stubs/ and the MIDlet in MicroEmulator; run `mvn package` first.
#   stubs/start.sh         the tracking server (5002, 5001), the HTTP services (8080), the Bluetooth
#                          GPS receiver, and phone 1 (its record stores under ~/.microemulator)
#   stubs/start.sh NAME    one more phone only, its record stores under target/NAME
# Without a DISPLAY, Xvfb is started on :99. ROUTE names the route file the GPS devices play.
cd "$(dirname "$0")/.." || exit 1
L=target/lib
CP=$L/microemulator-2.0.4.jar:$L/bluecove-2.1.0.jar:$L/bluecove-emu-2.1.0.jar:target/rendaria-stubs.jar
ROUTE=${ROUTE:-stubs/route.txt}
PHONE_HOME=$HOME
if [ -z "$DISPLAY" ]; then
  Xvfb :99 -screen 0 1024x768x24 >/dev/null 2>&1 &
  export DISPLAY=:99
fi
if [ -n "$1" ]; then
  PHONE_HOME=target/$1
else
  trap 'kill $(jobs -p) 2>/dev/null' EXIT
  java -cp "$CP" standin.TrackingServer 5002 5001 &
  java -cp "$CP" -Dstandin.route="$ROUTE" standin.HttpServices 8080 &
  java -cp "$CP" standin.BluetoothGpsReceiver "$ROUTE" &
  sleep 2
fi
java -cp "$CP" -Duser.home="$PHONE_HOME" -Dstandin.route="$ROUTE" \
  -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost org.microemu.app.Main --device standin.CommandKeysDevice \
  --appclasspath target/rendaria.jar --propertiesjad src/main/jad/RendaRia.jad rendaria.basic.RendaRia
