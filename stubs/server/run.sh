#!/usr/bin/env bash
# Compiles the stand-in sync server (plain Java 17, no dependencies) into target/syncserver and
# starts it on 127.0.0.1.
# Usage: stubs/server/run.sh [port (default 8150, 0 = any free one)] [dataDir (default stubs/server/data)]
set -euo pipefail
cd "$(dirname "$0")/../.."
PORT="${1:-8150}"
DATA="${2:-stubs/server/data}"
mkdir -p target/syncserver
javac -d target/syncserver $(find stubs/server/java -name '*.java')
exec java -cp target/syncserver stubs.server.SyncServer "$PORT" "$DATA"
