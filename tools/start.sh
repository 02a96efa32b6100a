#!/usr/bin/env bash
# Starts the app the way this machine can: Robolectric hosts it. The launcher activity DarkSky
# opens with two saved places against the stub server (stubs/server/stub_server.py, started by
# the run); the texts of the launcher screen are printed and the screen is saved as a PNG.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/prepare.sh
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.out="$PWD/build/start"
cat build/start/launcher.txt
echo "screen: build/start/launcher.png"
