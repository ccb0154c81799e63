#!/bin/sh
# Part of the stub runtime repository build (stands in for the repository's agent packages): puts the `codex` and
# `opencode` stand-in CLIs (agents/, version $BASE) into the Alpine staging tree $ROOTFS/usr/local/bin (with their
# versions in $ROOTFS/opt/garsatix/versions/), and serves
# newer ones ($LATEST) with their installers and manifests in $WWW/<agent>/latest/.
set -e
agents="$(cd "$(dirname "$0")/../agents" && pwd)"
BASE="${AGENTS_BASE_VERSION:-0.1.0}"
LATEST="${AGENTS_LATEST_VERSION:-0.2.0}"
for agent in codex opencode; do
    if [ -n "$ROOTFS" ]; then
        mkdir -p "$ROOTFS/usr/local/bin"
        sed "s/@VERSION@/$BASE/g" "$agents/$agent" > "$ROOTFS/usr/local/bin/$agent"
        chmod 755 "$ROOTFS/usr/local/bin/$agent"
        mkdir -p "$ROOTFS/opt/garsatix/versions"
        echo "$BASE" > "$ROOTFS/opt/garsatix/versions/$agent"
    fi
    mkdir -p "$WWW/$agent/latest"
    sed "s/@VERSION@/$LATEST/g" "$agents/$agent" > "$WWW/$agent/latest/$agent"
    sed -e "s/@VERSION@/$LATEST/g" -e "s/@AGENT@/$agent/g" "$agents/install.sh" > "$WWW/$agent/latest/install.sh"
    printf '{"name":"%s","version":"%s"}\n' "$agent" "$LATEST" > "$WWW/$agent/latest/manifest.json"
done
