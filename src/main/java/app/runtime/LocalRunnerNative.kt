package app.runtime

import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// Ubuntu rootfs, Garsatix Native prefix and the QEMU VM kinds of LocalRunner.
// LocalRunner's members delegate to these functions.

// Shell pieces shared by the VM scripts. Every VM script runs in Alpine or Ubuntu proot, where the VM
// folder is /opt/garsatix/docker-vm and the guest answers ssh as alpine on 127.0.0.1:2222, with the
// password that the VM's build left in its vm-password.
private const val REPO = "\"\${GARSATIX_RUNTIME_REPO:-https://repo.runtime.example}\""

private const val VM_FUNCTIONS = """
ssh_vm() { sshpass -f /opt/garsatix/docker-vm/vm-password ssh -T -p 2222 -o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null -o ConnectTimeout=3 -o LogLevel=ERROR alpine@127.0.0.1 "$@"; }
vm_alive() { [ -s vm.pid ] && kill -0 "$(cat vm.pid)" 2>/dev/null; }
wait_ssh() { for i in $(seq 1 180); do ssh_vm 'echo __VM_SSH_READY=1' >/dev/null 2>&1 && return 0; sleep 2; done; return 1; }
"""

private const val VM_CHECK = """
cd /opt/garsatix/docker-vm 2>/dev/null || { echo "__VM_AGENT_ERROR=vm_not_prepared"; echo "VM не подготовлена. Откройте «Среда» и нажмите «VM mini»."; exit 64; }
[ "$(cat garsatix-vm-version 2>/dev/null)" = 4 ] || { echo "__VM_AGENT_ERROR=vm_version_stale"; echo "VM образ устарел. Откройте «Среда» и заново нажмите «VM mini»."; exit 64; }
[ -x run-docker-vm.sh ] || { echo "__VM_AGENT_ERROR=vm_script_missing"; echo "VM не подготовлена полностью."; exit 64; }
"""

private const val SSH_TOOLS_ALPINE = """
command -v ssh >/dev/null 2>&1 || { echo "__VM_AGENT_ERROR=ssh_missing"; echo "В Alpine runner нет SSH-клиента."; exit 65; }
command -v sshpass >/dev/null 2>&1 || apk add --no-cache sshpass openssh-client-default >/dev/null || { echo "__VM_AGENT_ERROR=sshpass_missing"; echo "Не удалось установить sshpass."; exit 65; }
"""

private const val SSH_TOOLS_UBUNTU = """
command -v ssh >/dev/null 2>&1 || { echo "__VM_AGENT_ERROR=ssh_missing"; echo "В Ubuntu нет SSH-клиента."; exit 65; }
command -v sshpass >/dev/null 2>&1 || DEBIAN_FRONTEND=noninteractive apt-get install -y sshpass >/dev/null || { echo "__VM_AGENT_ERROR=sshpass_missing"; echo "Не удалось установить sshpass."; exit 65; }
"""

private const val VM_START_REQUEST = "__VM_START_REQUEST=1"

private const val VM_START = """
if ! ssh_vm 'echo __VM_SSH_READY=1' >/dev/null 2>&1 && ! vm_alive; then
  echo '{"type":"item.started","item":{"type":"runtimeStatus","text":"Запускаю VM агента.","status":"in_progress"}}'
  echo "__VM_AGENT_STARTING=1"
  if command -v setsid >/dev/null 2>&1; then setsid ./run-docker-vm.sh </dev/null >vm-console.log 2>&1 &
  else nohup ./run-docker-vm.sh </dev/null >vm-console.log 2>&1 &
  fi
  echo $! > vm.pid
fi
wait_ssh || { echo "__VM_AGENT_ERROR=ssh_timeout"; echo "VM запущена, но SSH внутри гостевой Alpine не ответил вовремя."; tail -120 vm-console.log 2>/dev/null || true; exit 66; }
echo '{"type":"item.completed","item":{"type":"runtimeStatus","text":"VM готова. Проверяю инструменты Codex.","status":"completed"}}'
echo "__VM_AGENT_READY=1"
ssh_vm 'command -v sudo >/dev/null 2>&1' || { echo "__VM_AGENT_ERROR=sudo_missing"; echo "VM поднялась, но внутри нет sudo. Пересоберите mini VM в разделе «Среда»."; exit 67; }
"""

// Installs Codex in the guest from the runtime repository when it is missing, then prints its version.
private const val VM_ENSURE_CODEX = """
ssh_vm sh -s $REPO <<'GUEST'
set -e
command -v git >/dev/null; command -v curl >/dev/null
if ! command -v codex >/dev/null 2>&1; then
  curl -fsSL "$1/codex/latest/install.sh" -o /tmp/garsatix-codex-install.sh
  sudo sh /tmp/garsatix-codex-install.sh >/dev/null
fi
mkdir -p /home/alpine/.garsatix && touch /home/alpine/.garsatix/codex-ready
codex --version
GUEST
touch codex-vm-ready
"""

// Builds the VM folder: guest disk over the cloud image, cloud-init seed (user alpine with a random
// password kept in vm-password, sudo, git, curl, sshd), UEFI firmware and run-docker-vm.sh. Expects
// the firmware path in $1.
private const val VM_BUILD = """
mkdir -p /opt/garsatix/docker-vm && cd /opt/garsatix/docker-vm
[ -s vm.pid ] && kill "$(cat vm.pid)" 2>/dev/null || true
rm -f garsatix-vm-version codex-vm-ready vm.pid disk.qcow2 seed.iso
curl -fSL -o base.qcow2 $REPO/vm/alpine-virt-3.20-aarch64-cloudinit.qcow2
qemu-img create -f qcow2 -F qcow2 -b base.qcow2 disk.qcow2 16G >/dev/null
cp "$1" QEMU_EFI.fd
mkdir -p seed
(umask 077; head -c 18 /dev/urandom | base64 > vm-password)
printf 'instance-id: garsatix-vm\nlocal-hostname: garsatix-vm\n' > seed/meta-data
cat > seed/user-data <<EOF
#cloud-config
ssh_pwauth: true
users:
  - name: alpine
    plain_text_passwd: "$(cat vm-password)"
    lock_passwd: false
    sudo: ALL=(ALL) NOPASSWD:ALL
    shell: /bin/sh
packages: [sudo, git, curl, openssh]
EOF
xorriso -as mkisofs -o seed.iso -V cidata -J -r seed >/dev/null 2>&1
cat > run-docker-vm.sh <<'EOF'
#!/bin/sh
cd "$(dirname "$0")"
exec qemu-system-aarch64 -M virt -cpu max -smp 2 -m 2048 -nographic -bios QEMU_EFI.fd \
  -drive if=virtio,file=disk.qcow2 -drive if=virtio,media=cdrom,file=seed.iso \
  -netdev user,id=net0,hostfwd=tcp:127.0.0.1:2222-:22 -device virtio-net-pci,netdev=net0
EOF
chmod +x run-docker-vm.sh
echo 4 > garsatix-vm-version
echo "__VM_BOOTSTRAP_READY=1"
echo "VM mini подготовлена в /opt/garsatix/docker-vm. SSH: alpine@127.0.0.1:2222."
"""

internal object NativeScripts {
    // docker_vm_status, docker_vm_status_ubuntu: VM folder, vm.pid and ssh, always exit 0.
    const val DOCKER_VM_STATUS_SCRIPT = VM_FUNCTIONS + """
cd /opt/garsatix/docker-vm 2>/dev/null || { echo "__VM_STATUS=not_prepared"; echo "VM не подготовлена. Откройте «Среда» и нажмите «VM mini»."; exit 0; }
echo "garsatix-vm-version: $(cat garsatix-vm-version 2>/dev/null || echo none)"
if vm_alive; then echo "__VM_STATUS=running"; echo "VM запущена, pid $(cat vm.pid)."; else echo "__VM_STATUS=stopped"; echo "VM остановлена."; fi
if command -v sshpass >/dev/null 2>&1 && ssh_vm 'echo __VM_SSH_READY=1' 2>/dev/null; then echo "SSH отвечает на 127.0.0.1:2222."; else echo "SSH на 127.0.0.1:2222 не отвечает."; fi
"""

    // bootstrap_docker_vm_minimal: QEMU from apk, then the VM folder inside Alpine.
    const val DOCKER_VM_MINIMAL_SCRIPT = """
set -e
echo "Готовлю VM mini в Alpine."
command -v apk >/dev/null 2>&1 || { echo "__VM_BOOTSTRAP_ERROR=apk_missing"; echo "В Alpine нет apk: QEMU поставить нечем."; exit 127; }
apk add --no-cache qemu-system-aarch64 qemu-img aavmf xorriso sshpass openssh-client-default curl
set -- /usr/share/AAVMF/QEMU_EFI.fd
""" + VM_BUILD

    // bootstrap_docker_vm_minimal_ubuntu: QEMU from apt, then the VM folder inside Ubuntu.
    const val DOCKER_VM_MINIMAL_UBUNTU_SCRIPT = """
set -e
echo "Готовлю VM mini в Ubuntu."
command -v apt-get >/dev/null 2>&1 || { echo "__VM_BOOTSTRAP_ERROR=apt_missing"; echo "В Ubuntu нет apt-get: QEMU поставить нечем."; exit 127; }
export DEBIAN_FRONTEND=noninteractive
apt-get update
apt-get install -y qemu-system-arm qemu-utils qemu-efi-aarch64 xorriso sshpass openssh-client curl
set -- /usr/share/qemu-efi-aarch64/QEMU_EFI.fd
""" + VM_BUILD

    // docker_vm_start, docker_vm_start_ubuntu: ask the runner to start run-docker-vm.sh (startVmOnRequestImpl) and wait for ssh.
    const val DOCKER_VM_START_SCRIPT = "set -e\n" + VM_FUNCTIONS + VM_CHECK + """
if vm_alive; then echo "VM уже запущена, pid $(cat vm.pid)."; exit 0; fi
echo "$VM_START_REQUEST"
for i in $(seq 1 50); do vm_alive && break; sleep 0.2; done
echo "VM запущена, pid $(cat vm.pid). Консоль: /opt/garsatix/docker-vm/vm-console.log."
command -v sshpass >/dev/null 2>&1 || { echo "sshpass нет: готовность SSH не проверена."; exit 0; }
wait_ssh || { echo "__VM_AGENT_ERROR=ssh_timeout"; echo "VM запущена, но SSH не ответил вовремя."; tail -40 vm-console.log 2>/dev/null || true; exit 66; }
echo "SSH отвечает: alpine@127.0.0.1:2222."
"""

    // docker_vm_smoke, docker_vm_smoke_ubuntu: a running guest answers ssh and has sudo, git and curl.
    const val DOCKER_VM_SMOKE_SCRIPT = "set -e\n" + VM_FUNCTIONS + VM_CHECK + """
command -v sshpass >/dev/null 2>&1 && command -v ssh >/dev/null 2>&1 || { echo "__VM_AGENT_ERROR=ssh_missing"; echo "Нет ssh или sshpass."; exit 65; }
ssh_vm true 2>/dev/null || { echo "__VM_AGENT_ERROR=ssh_unreachable"; echo "VM не отвечает по SSH. Запустите VM."; exit 66; }
ssh_vm 'set -e; uname -a; grep PRETTY_NAME /etc/os-release; sudo -n true && echo "sudo: ok"; git --version; curl --version | head -1'
echo "__VM_SMOKE_OK=1"
echo "VM прошла smoke-проверку."
"""

    // codex_vm_preflight: VM, ssh, sudo and Codex in the guest of the Alpine VM.
    const val CODEX_VM_PREFLIGHT_SCRIPT = "set -e\n" + VM_FUNCTIONS + VM_CHECK + SSH_TOOLS_ALPINE + VM_START + VM_ENSURE_CODEX + """
echo "__VM_PREFLIGHT_READY=1"
echo "Agent VM готова: SSH, sudo и Codex на месте."
"""

    // codex_vm_preflight_ubuntu: the same for the VM inside Ubuntu.
    const val CODEX_VM_PREFLIGHT_UBUNTU_SCRIPT = "set -e\n" + VM_FUNCTIONS + VM_CHECK + SSH_TOOLS_UBUNTU + VM_START + VM_ENSURE_CODEX + """
echo "__VM_PREFLIGHT_READY=1"
echo "Agent VM в Ubuntu готова: SSH, sudo и Codex на месте."
"""

    // bootstrap_full: the Alpine developer toolchain that hasDevTools looks for.
    const val BOOTSTRAP_FULL_SCRIPT = """
set -e
command -v apk >/dev/null 2>&1 || { echo "В Alpine нет apk: инструменты поставить нечем."; exit 127; }
apk add --no-cache git nodejs npm python3 py3-pip build-base curl bash openssh-client
git --version; node --version; npm --version; python3 --version
echo "Полная Alpine-среда установлена."
"""

    // bootstrap_codex_ubuntu: the Codex CLI in Ubuntu from the runtime repository's installer.
    const val BOOTSTRAP_CODEX_UBUNTU_SCRIPT = """
set -e
echo "Устанавливаю Codex CLI в Ubuntu из $REPO."
# A loopback repository is reached directly, as NO_PROXY asks (busybox wget ignores no_proxy).
case $REPO in http://127.0.0.1[:/]* | http://localhost[:/]*) unset http_proxy HTTP_PROXY ;; esac
if command -v curl >/dev/null 2>&1; then curl -fsSL -o /tmp/garsatix-codex-install.sh $REPO/codex/latest/install.sh
elif command -v wget >/dev/null 2>&1; then wget -q -O /tmp/garsatix-codex-install.sh $REPO/codex/latest/install.sh
else DEBIAN_FRONTEND=noninteractive apt-get install -y curl ca-certificates && curl -fsSL -o /tmp/garsatix-codex-install.sh $REPO/codex/latest/install.sh
fi
sh /tmp/garsatix-codex-install.sh
rm -f /tmp/garsatix-codex-install.sh
mkdir -p /opt/garsatix/versions
codex --version | grep -o '[0-9][0-9.]*[0-9]' | head -n 1 > /opt/garsatix/versions/codex
echo "codex: $(codex --version)"
"""
}

private fun writeManifest(file: File, profile: String, version: String, url: String) {
    val json = JSONObject()
        .put("profile", profile)
        .put("version", version)
        .put("arch", LocalRunner.runtimeArch())
        .put("url", url)
        .put("installedAtEpochMs", System.currentTimeMillis())
    LocalRunner.writeJsonAtomically(file, json)
}

private fun failureText(error: Throwable): String = error.message ?: error.javaClass.simpleName

// ---- Ubuntu ----

internal fun LocalRunner.isUbuntuInstalledImpl(): Boolean =
    File(runnerDir, "ubuntu-install-manifest.json").isFile &&
        present(File(ubuntuRootfsDir, "etc/os-release")) && present(File(ubuntuRootfsDir, "usr/bin/sh"))

internal fun LocalRunner.hasCodexCliImpl(): Boolean =
    present(File(ubuntuRootfsDir, "usr/local/bin/codex")) || present(File(ubuntuRootfsDir, "usr/bin/codex"))

internal fun LocalRunner.runUbuntuCommandImpl(workspacePath: String, script: String, timeoutMs: Long): CommandResult {
    if (!isUbuntuInstalledImpl()) return CommandResult("Ubuntu еще не установлена.\n", 127)
    return runProcess(buildUbuntuCommandImpl(workspacePath, script, null, null), timeoutMs)
}

// The Alpine proot argv (same binds and working directory) with the Ubuntu rootfs. createProotBuilder sets
// the same base environment for every argv, so the extra variables travel inside the argv through env.
internal fun LocalRunner.buildUbuntuCommandImpl(workspacePath: String, command: String, cwd: String?, env: Map<String, String>?): List<String> {
    val argv = alpineCommand(workspacePath, command, cwd).toMutableList()
    argv[argv.indexOf("-r") + 1] = ubuntuRootfsDir.absolutePath
    if (!env.isNullOrEmpty()) argv.addAll(argv.size - 3, listOf("/usr/bin/env") + env.map { "${it.key}=${it.value}" })
    return argv
}

internal fun LocalRunner.ubuntuCommandArgvImpl(workspacePath: String, command: String, cwd: String?): List<String> =
    buildUbuntuCommandImpl(workspacePath, command, cwd, null)

internal fun isUbuntuCommandImpl(kind: String): Boolean = kind.endsWith("_ubuntu") || kind == "ubuntu_smoke"

internal fun LocalRunner.installUbuntuImpl(profile: String): LocalAlpineRunnerStatus {
    val url = "${LocalRunner.repoBase}/rootfs/ubuntu-base-24.04-${LocalRunner.runtimeArch()}.tar.gz"
    return try {
        check(File(prootPath).canExecute()) { "proot не найден: $prootPath" }
        installArchive(url, ubuntuRootfsDir, "в архиве нет Ubuntu rootfs", { stopUbuntuDockerVmImpl() }) {
            present(File(it, "etc/os-release")) && present(File(it, "usr/bin/sh"))
        }
        writeManifest(File(runnerDir, "ubuntu-install-manifest.json"), profile, "24.04", url)
        checkStatus(null, "installed", false, "Ubuntu 24.04 установлена. Alpine и проекты сохранены.")
    } catch (error: Exception) {
        checkStatus(null, "install_failed", false, "Не удалось установить Ubuntu: ${failureText(error)}")
    }
}

// ---- Garsatix Native prefix ----

private fun LocalRunner.nativeBin(name: String): File = File(prefixDir, "bin/$name")

internal fun LocalRunner.installNativeImpl(profile: String): LocalAlpineRunnerStatus {
    val url = "${LocalRunner.repoBase}/native/garsatix-native-bootstrap-${LocalRunner.runtimeArch()}.tar.gz"
    return try {
        installArchive(url, prefixDir, "в архиве нет bin/sh") { present(File(it, "bin/sh")) }
        val version = File(prefixDir, "etc/garsatix-bootstrap-version").let { if (it.isFile) it.readText().trim() else "" }
        setupEnvironmentImpl(profile)
        val check = runShellCommandImpl(homeDir.absolutePath, "echo \"shell: \$(uname -m)\"; tar --help >/dev/null 2>&1 && echo tar: ok", 60000L, null)
        File(prefixDir, "etc/garsatix-repo.log").writeText("bootstrap $version from $url\n${check.output}")
        if (check.exitCode != 0) {
            return checkStatus("garsatix_native_failed", null, false, "Garsatix Native prefix распакован, но его shell не запускается: ${check.output.trim()}")
        }
        writeManifest(File(runnerDir, "native-install-manifest.json"), profile, version, url)
        checkStatus("garsatix_native_installed", null, false, "Garsatix Native prefix установлен. Alpine, чаты и проекты сохранены.")
    } catch (error: Exception) {
        checkStatus("garsatix_native_failed", null, false, "Не удалось установить Garsatix Native: ${failureText(error)}")
    }
}

// Installs the bootstrap only when the prefix is not usable yet; otherwise it refreshes its setup.
internal fun LocalRunner.prepareBootstrapImpl(profile: String): LocalAlpineRunnerStatus {
    if (!(isAptConfiguredImpl() && isLoaderReadyImpl())) return installNativeImpl(profile)
    setupEnvironmentImpl(profile)
    return checkStatus("garsatix_native_ready", null, false, "Garsatix Native prefix готов.")
}

// Home and tmp for native jobs, and the package source of an unpacked prefix.
internal fun LocalRunner.setupEnvironmentImpl(profile: String) {
    homeDir.mkdirs()
    tmpDir.mkdirs()
    if (present(nativeBin("sh")) && !isAptConfiguredImpl()) {
        File(prefixDir, "etc/apt").mkdirs()
        File(prefixDir, "etc/apt/sources.list").writeText("deb ${LocalRunner.repoBase}/native stable main\n")
    }
}

internal fun LocalRunner.isAptConfiguredImpl(): Boolean =
    File(prefixDir, "etc/apt/sources.list").let { it.isFile && it.readText().isNotBlank() }

internal fun LocalRunner.isLoaderReadyImpl(): Boolean = nativeBin("sh").canExecute()

internal fun LocalRunner.hasPackageToolsImpl(): Boolean = nativeBin("dpkg").canExecute() || nativeBin("apt").canExecute()

internal fun LocalRunner.hasArchiveToolsImpl(): Boolean =
    nativeBin("tar").canExecute() && nativeBin("gzip").canExecute() && (nativeBin("wget").canExecute() || nativeBin("curl").canExecute())

internal fun LocalRunner.isGarsatixAgentImpl(kind: String): Boolean = kind.startsWith("garsatix_") || kind.endsWith("_garsatix")

// The native prefix is the default target once it is ready and has its own Codex.
internal fun LocalRunner.isAndroidGarsatixTargetImpl(): Boolean =
    present(nativeBin("sh")) && isAptConfiguredImpl() && isLoaderReadyImpl() && nativeBin("codex").canExecute()

// The prefix's own shell without proot. Run through runProcess, so the proxy and repository variables of
// createProotBuilder stay; the native ones override the proot ones inside the argv.
private fun LocalRunner.nativeArgv(cwd: String, command: String, env: Map<String, String>?): List<String> {
    val argv = mutableListOf(nativeBin("env").absolutePath,
        "HOME=${homeDir.absolutePath}", "TMPDIR=${tmpDir.absolutePath}", "PREFIX=${prefixDir.absolutePath}",
        "CODEX_HOME=${codexHome.absolutePath}", "PATH=${nativeBin("").absolutePath}:${System.getenv("PATH") ?: "/system/bin"}")
    env?.forEach { (key, value) -> argv += "$key=$value" }
    argv += listOf(nativeBin("sh").absolutePath, "-c", "cd ${LocalRunner.shellQuote(cwd)} && $command")
    return argv
}

// The native argv for a workspace under homeDir (a native workspace), else null (for commandArgv).
internal fun LocalRunner.nativeArgvImpl(workspacePath: String, command: String, cwd: String?): List<String>? {
    if (!File(workspacePath).absoluteFile.startsWith(homeDir.absoluteFile)) return null
    setupEnvironmentImpl("garsatix-native")
    return nativeArgv(workspacePath, command, null)
}

internal fun LocalRunner.runShellCommandImpl(cwd: String, script: String, timeoutMs: Long, env: Map<String, String>?): CommandResult {
    if (!isLoaderReadyImpl() || !nativeBin("env").canExecute()) {
        return CommandResult("Garsatix Native prefix не установлен.\n", 127)
    }
    return runProcess(nativeArgv(cwd, script, env), timeoutMs)
}

// ---- VM kinds ----

// Setup before an app-server turn in the VM: VM check and start, ssh wait, the project (/work) and
// /codex-home copied into the guest, Codex ensured. Failures exit with 64-67 like codex_exec_vm.
internal fun buildVmSetupScriptImpl(workspaceId: String, hostLabel: String, ubuntu: Boolean): String {
    val guestDir = LocalRunner.shellQuote(getAlpineWorkPathImpl(workspaceId))
    return "set -e\n" +
        "echo '{\"type\":\"item.started\",\"item\":{\"type\":\"runtimeStatus\",\"text\":\"Проверяю VM в $hostLabel и SSH-доступ.\",\"status\":\"in_progress\"}}'\n" +
        VM_FUNCTIONS + VM_CHECK + (if (ubuntu) SSH_TOOLS_UBUNTU else SSH_TOOLS_ALPINE) + VM_START +
        "ssh_vm 'sudo mkdir -p /home/alpine/garsatix-work /home/alpine/codex-home && sudo ln -sfn /home/alpine/codex-home /codex-home && sudo chown -R alpine:alpine /home/alpine/garsatix-work /home/alpine/codex-home && sudo chown -h alpine:alpine /codex-home' >/dev/null\n" +
        "echo '{\"type\":\"item.started\",\"item\":{\"type\":\"runtimeStatus\",\"text\":\"Копирую проект в рабочую VM.\",\"status\":\"in_progress\"}}'\n" +
        "rm -rf /work/.tmp 2>/dev/null || true\n" +
        "tar --exclude ./.tmp -C /work -cf - . | ssh_vm \"rm -rf $guestDir && mkdir -p $guestDir && tar -C $guestDir -xf -\"\n" +
        "if [ -d /codex-home ]; then tar --exclude ./.tmp -C /codex-home -cf - . | ssh_vm 'mkdir -p /home/alpine/codex-home && tar -C /home/alpine/codex-home -xf -'; fi\n" +
        VM_ENSURE_CODEX +
        "echo '{\"type\":\"item.completed\",\"item\":{\"type\":\"runtimeStatus\",\"text\":\"Проект скопирован. Запускаю Codex app-server.\",\"status\":\"completed\"}}'\n"
}

// Codex app-server in the guest over ssh stdio, with the job's provider variables.
internal fun LocalRunner.buildSshCommandImpl(guestPath: String, job: MutableRunnerJob): String {
    val exports = resolveProviderEnvImpl(job).entries.joinToString("") { " ${it.key}=${LocalRunner.shellQuote(it.value)}" }
    val remote = "cd ${LocalRunner.shellQuote(guestPath)} && export HOME=/home/alpine CODEX_HOME=/codex-home" +
        " PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin$exports && exec codex app-server --listen stdio://"
    return "cd /opt/garsatix/docker-vm && exec sshpass -f vm-password ssh -T -p 2222 -o StrictHostKeyChecking=no" +
        " -o UserKnownHostsFile=/dev/null -o ConnectTimeout=10 -o LogLevel=ERROR alpine@127.0.0.1 ${LocalRunner.shellQuote(remote)}"
}

internal fun getAlpineWorkPathImpl(workspaceId: String): String = "/home/alpine/garsatix-work/" + vmWorkspaceNameImpl(workspaceId)

// A single safe path segment for the guest work folder.
internal fun vmWorkspaceNameImpl(workspaceId: String): String =
    workspaceId.trim().replace(Regex("[^A-Za-z0-9._-]"), "_").trim('.', '_').take(80).ifEmpty { "workspace" }

private fun LocalRunner.stopVmIn(vmDir: File) {
    val pidFile = File(vmDir, "vm.pid")
    if (isAlive(pidFile)) {
        val pid = pidFile.readText().trim()
        ProcessBuilder("kill", "-TERM", pid).start().waitFor(5, TimeUnit.SECONDS)
        for (i in 0 until 30) {
            if (!isAlive(pidFile)) break
            Thread.sleep(100)
        }
        if (isAlive(pidFile)) ProcessBuilder("kill", "-KILL", pid).start().waitFor(5, TimeUnit.SECONDS)
    }
    pidFile.delete()
}

// docker_vm_start's VM_START_REQUEST line: proot ends only when every process it traces has ended, so the VM gets a
// proot of its own, with its output in vm-console.log of the VM folder, and the job's proot can end.
internal fun LocalRunner.startVmOnRequestImpl(job: MutableRunnerJob, line: String) {
    if (!job.kind.startsWith("docker_vm_start") || !line.startsWith(VM_START_REQUEST)) return
    val ubuntu = isUbuntuCommandImpl(job.kind)
    val command = "cd /opt/garsatix/docker-vm && echo \$\$ > vm.pid && exec ./run-docker-vm.sh"
    createProotBuilder(if (ubuntu) buildUbuntuCommandImpl(job.workspacePath, command, null, null) else alpineCommand(job.workspacePath, command, null))
        .redirectInput(File("/dev/null")).redirectErrorStream(true).redirectOutput(File(if (ubuntu) ubuntuDockerVmDir else dockerVmDir, "vm-console.log")).start()
}

internal fun LocalRunner.stopUbuntuDockerVmImpl() = stopVmIn(ubuntuDockerVmDir)

internal fun LocalRunner.stopDockerVmImpl() = stopVmIn(dockerVmDir)
