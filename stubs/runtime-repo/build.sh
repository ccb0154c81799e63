#!/bin/sh
# Stands in for the runtime repository (repo.runtime.example): builds the static tree www/ that the app downloads from.
# From Debian's busybox-static (`apt-get install -y busybox-static proot`) it makes
#   www/rootfs/alpine-minirootfs-3.20-$ARCH.tar.gz   an Alpine-named root file system (busybox and its applets,
#                                                    /etc/os-release and /etc/alpine-release naming Alpine 3.20)
# and runs every parts/*.sh (ROOTFS = the Alpine staging tree, WWW, ARCH exported) for the other pieces
# (agents, Ubuntu, Garsatix Native).
# Serve it with: busybox httpd -f -p 127.0.0.1:18080 -h stubs/runtime-repo/www
# and point the app at it with -Dgarsatix.runtime.repo=http://127.0.0.1:18080 (proot: -Dgarsatix.proot=/usr/bin/proot).
set -e
here="$(cd "$(dirname "$0")" && pwd)"
BUSYBOX="${BUSYBOX:-/usr/bin/busybox}"
WWW="${WWW:-$here/www}"
case "$(uname -m)" in
    x86_64|amd64) ARCH=x86_64 ;;
    aarch64|arm64) ARCH=aarch64 ;;
    i?86) ARCH=x86 ;;
    arm*) ARCH=armv7 ;;
    *) ARCH="$(uname -m)" ;;
esac
stage="$(mktemp -d)"
trap 'rm -rf "$stage"' EXIT
ROOTFS="$stage/alpine"
export ROOTFS WWW ARCH BUSYBOX

mkdir -p "$WWW/rootfs"
for dir in bin sbin usr/bin usr/sbin usr/local/bin etc root tmp var/tmp dev proc sys work codex-home \
    home/agent/Projects opt/garsatix/versions; do
    mkdir -p "$ROOTFS/$dir"
done
chmod 1777 "$ROOTFS/tmp" "$ROOTFS/var/tmp"
cp "$BUSYBOX" "$ROOTFS/bin/busybox"
chmod 755 "$ROOTFS/bin/busybox"
# Absolute applet links, as in Alpine's minirootfs.
for applet in $("$BUSYBOX" --list-full); do
    [ -e "$ROOTFS/$applet" ] || [ -L "$ROOTFS/$applet" ] || ln -s /bin/busybox "$ROOTFS/$applet"
done
cat > "$ROOTFS/etc/os-release" <<'EOF'
NAME="Alpine Linux"
ID=alpine
VERSION_ID=3.20.3
PRETTY_NAME="Alpine Linux v3.20"
HOME_URL="https://alpinelinux.org/"
EOF
echo 3.20.3 > "$ROOTFS/etc/alpine-release"
cat > "$ROOTFS/etc/passwd" <<'EOF'
root:x:0:0:root:/root:/bin/sh
agent:x:1000:1000:agent:/home/agent:/bin/sh
EOF
cat > "$ROOTFS/etc/group" <<'EOF'
root:x:0:root
agent:x:1000:agent
EOF
cat > "$ROOTFS/etc/profile" <<'EOF'
export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin
EOF
echo "nameserver 8.8.8.8" > "$ROOTFS/etc/resolv.conf"

for part in "$here"/parts/*.sh; do
    [ -f "$part" ] && sh "$part"
done

tar --numeric-owner --owner=0 --group=0 -C "$ROOTFS" -czf "$WWW/rootfs/alpine-minirootfs-3.20-$ARCH.tar.gz" .
touch "$WWW/.built"
echo "built $WWW"
