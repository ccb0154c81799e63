#!/bin/sh
# Part of the stub runtime repository build (run by ../build.sh with WWW and ARCH set). Stands in for two
# archives of the runtime repository, both built from Debian's busybox-static:
#   $WWW/rootfs/ubuntu-base-24.04-$ARCH.tar.gz          the Ubuntu 24.04 root file system (Ubuntu-named
#                                                        /etc/os-release, merged /usr, busybox applets)
#   $WWW/native/garsatix-native-bootstrap-$ARCH.tar.gz   the Garsatix Native prefix bootstrap (bin/ with the
#                                                        busybox applets, etc/garsatix-bootstrap-version)
set -e
: "${WWW:?WWW is not set}" "${ARCH:?ARCH is not set}"
busybox="${BUSYBOX:-/bin/busybox}"
version="busybox-$("$busybox" | head -n 1 | cut -d' ' -f2)"
stage="$(mktemp -d)"
trap 'rm -rf "$stage"' EXIT

# links DIR: busybox in DIR and one relative symlink per applet.
links() {
    cp "$busybox" "$1/busybox"
    chmod 755 "$1/busybox"
    for applet in $("$busybox" --list); do
        [ -e "$1/$applet" ] || ln -s busybox "$1/$applet"
    done
}

ubuntu="$stage/ubuntu"
mkdir -p "$ubuntu/usr/bin" "$ubuntu/usr/sbin" "$ubuntu/usr/lib" "$ubuntu/usr/local/bin" "$ubuntu/etc/apt" \
    "$ubuntu/root" "$ubuntu/home" "$ubuntu/tmp" "$ubuntu/opt" "$ubuntu/var/tmp" "$ubuntu/dev" "$ubuntu/proc" "$ubuntu/sys"
links "$ubuntu/usr/bin"
ln -s usr/bin "$ubuntu/bin"
ln -s usr/sbin "$ubuntu/sbin"
ln -s usr/lib "$ubuntu/lib"
chmod 1777 "$ubuntu/tmp" "$ubuntu/var/tmp"
cat > "$ubuntu/etc/os-release" <<'OS'
PRETTY_NAME="Ubuntu 24.04.1 LTS"
NAME="Ubuntu"
VERSION_ID="24.04"
VERSION="24.04.1 LTS (Noble Numbat)"
VERSION_CODENAME=noble
ID=ubuntu
ID_LIKE=debian
UBUNTU_CODENAME=noble
OS
printf 'DISTRIB_ID=Ubuntu\nDISTRIB_RELEASE=24.04\nDISTRIB_CODENAME=noble\nDISTRIB_DESCRIPTION="Ubuntu 24.04.1 LTS"\n' > "$ubuntu/etc/lsb-release"
printf 'root:x:0:0:root:/root:/bin/sh\nnobody:x:65534:65534:nobody:/nonexistent:/usr/sbin/nologin\n' > "$ubuntu/etc/passwd"
printf 'root:x:0:\nnogroup:x:65534:\n' > "$ubuntu/etc/group"
printf 'ubuntu\n' > "$ubuntu/etc/hostname"
printf 'export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin\n' > "$ubuntu/etc/profile"
printf 'deb http://ports.ubuntu.com/ubuntu-ports noble main universe\n' > "$ubuntu/etc/apt/sources.list"
mkdir -p "$WWW/rootfs"
tar -C "$ubuntu" --numeric-owner --owner=0 --group=0 -czf "$WWW/rootfs/ubuntu-base-24.04-$ARCH.tar.gz" .

prefix="$stage/native"
mkdir -p "$prefix/bin" "$prefix/etc" "$prefix/lib" "$prefix/tmp" "$prefix/var/lib/dpkg"
links "$prefix/bin"
printf '%s\n' "$version" > "$prefix/etc/garsatix-bootstrap-version"
printf 'export PATH="$PREFIX/bin:$PATH"\n' > "$prefix/etc/profile"
: > "$prefix/var/lib/dpkg/status"
mkdir -p "$WWW/native"
tar -C "$prefix" --numeric-owner --owner=0 --group=0 -czf "$WWW/native/garsatix-native-bootstrap-$ARCH.tar.gz" .
echo "ubuntu-base-24.04-$ARCH.tar.gz and garsatix-native-bootstrap-$ARCH.tar.gz ($version)"
