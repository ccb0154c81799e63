#!/bin/sh
# Stand-in for the runtime repository's @AGENT@ installer (served as @AGENT@/latest/install.sh): fetches the
# `@AGENT@` CLI stand-in that lies beside it in the repository and installs it into
# ${GARSATIX_AGENT_BIN:-/usr/local/bin}, and records its version in ${GARSATIX_AGENT_VERSIONS:-/opt/garsatix/versions}
# (which the runner's status reads). The repository base comes from $GARSATIX_RUNTIME_REPO.
set -e
repo="${GARSATIX_RUNTIME_REPO:-https://repo.runtime.example}"
bin="${GARSATIX_AGENT_BIN:-/usr/local/bin}"
versions="${GARSATIX_AGENT_VERSIONS:-/opt/garsatix/versions}"
# A loopback repository is reached directly, as NO_PROXY asks (busybox wget ignores no_proxy).
case "$repo" in http://127.0.0.1[:/]* | http://localhost[:/]*) unset http_proxy HTTP_PROXY ;; esac
mkdir -p "$bin"
wget -q -O "$bin/.@AGENT@.download" "$repo/@AGENT@/latest/@AGENT@" || curl -fsSL -o "$bin/.@AGENT@.download" "$repo/@AGENT@/latest/@AGENT@"
chmod 755 "$bin/.@AGENT@.download"
mv -f "$bin/.@AGENT@.download" "$bin/@AGENT@"
mkdir -p "$versions"
echo "@VERSION@" > "$versions/@AGENT@"
echo "@AGENT@ @VERSION@ -> $bin/@AGENT@"
