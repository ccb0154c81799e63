#!/bin/sh
# Plays the tester: approves the first user code that appears in a codex_login job log, refuses the second, leaves the third.
n=0; seen=""
while [ $n -lt 2 ]; do
  for c in $(cat /tmp/robolectric-ChannelExample_run*/ai.garsatix.mobile-dataDir/files/local-alpine-runner/job-logs/*.log 2>/dev/null | sed -n 's/.*введите код: \([A-Z-]*\).*/\1/p'); do
    case " $seen " in *" $c "*) continue;; esac
    seen="$seen $c"; n=$((n+1))
    if [ $n = 1 ]; then a=approve; else a=deny; fi
    echo "tester: $a $c -> $(curl -s "http://127.0.0.1:${SIGNIN_PORT:-18081}/codex/device?user_code=$c&action=$a")"
  done
  sleep 0.3
done
