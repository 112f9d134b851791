#!/usr/bin/env bash
# Starts the app: the exporter stand-in turns a mail folder (the sample by default) into a store,
# and MainActivity runs on it under Robolectric, printing the screen and writing target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mail=$(cd "${1:-stubs/sample}" && pwd)
python3 stubs/exporter.py "$mail" target/store
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstore="$PWD/target/store" 2>&1 |
    grep -v -e "^\[Robolectric\] WARN" -e "^Invalid ID"
