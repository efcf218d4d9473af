#!/bin/bash
# Stops, by PID, the services that services/start.sh started.
cd "$(dirname "$0")/data" 2>/dev/null || exit 0
for pid_file in *.pid; do
    [ -f "$pid_file" ] || continue
    pid=$(cat "$pid_file")
    kill "$pid" 2>/dev/null
    for _ in $(seq 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -9 "$pid" 2>/dev/null
    rm -f "$pid_file"
done
exit 0
