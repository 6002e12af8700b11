#!/usr/bin/env bash
# Starts the app under Robolectric with the Unity host and the stand-in server, and plays the
# Unity calls in FILE (one a line), or those on standard input when no FILE is given.
set -euo pipefail
calls=${1:-}
if [ -z "$calls" ]; then
    calls=$(mktemp)
    cat > "$calls"
fi
calls=$(realpath "$calls")
cd "$(dirname "$0")"
mvn -B -q -Dstyle.color=never test -Dtest=UnityHost -Dcalls="$calls" -Dsurefire.failIfNoSpecifiedTests=false
