#!/usr/bin/env bash
# Opens the client in MicroEmulator's window, with the stand-in gate (stubs/GateStub.java) beside it.
set -eu
cd "$(dirname "$0")"
[ -f target/messenger.jad ] || mvn -B -q package -DskipTests
if ! (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; then
  java stubs/GateStub.java 18080 18081 &
  gate=$!
  trap 'kill $gate 2>/dev/null' EXIT
  until (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; do sleep 0.5; done
fi
run=(java -cp "target/lib/*:target/messenger.jar" org.microemu.app.Main --appclassloader system core.IMLoader --propertiesjad target/messenger.jad)
[ -n "${DISPLAY:-}" ] || run=(xvfb-run -a "${run[@]}")
"${run[@]}"
