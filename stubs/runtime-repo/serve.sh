#!/bin/sh
# Stands in for the runtime repository host (repo.runtime.example): serves www/ (built by build.sh when missing)
# on 127.0.0.1:${PORT:-18080}. Point the app at it with -Dgarsatix.runtime.repo=http://127.0.0.1:18080
set -e
here="$(cd "$(dirname "$0")" && pwd)"
[ -d "$here/www/rootfs" ] || sh "$here/build.sh"
exec busybox httpd -f -p "127.0.0.1:${PORT:-18080}" -h "$here/www"
