/*
 * Installs, checks and runs on-device Linux runtimes through proot, and keeps the state of the
 * jobs that run in them. Installing downloads a tar.gz, unpacks it with the built-in tar reader
 * into a staging directory, validates it and swaps it into place; checkStatus then reads markers
 * on disk and, on a full check, asks the runtimes for their versions. Every process starts from
 * createProotBuilder with a cleared environment plus proxy variables, and is ended by killTree.
 * Job state is persisted as JSON written through temporary files. The process-wide cancelled and
 * finished sets make a cancel stick and let the exit marker and service stop happen once per job.
 */
package app.runtime

import ai.garsatix.nativeadapters.RunnerForegroundService
import ai.garsatix.runner.GarsatixRunnerHelper
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/**
 * The local Linux runner: an Alpine root file system run under proot (plus the Ubuntu rootfs and the
 * Garsatix Native prefix, see LocalRunnerNative.kt, and the agent jobs, see LocalRunnerAgents.kt).
 * An instance is made per call; jobs, the executor and the proxy are process-wide.
 */
open class LocalRunner(@JvmField val context: Context) {
    /**
     * Every runtime path below is derived from this directory under the app's files dir.
     */
    val runnerDir: File = File(context.filesDir, "local-alpine-runner")
    val rootfsDir: File = File(runnerDir, "alpine-rootfs")
    val ubuntuRootfsDir: File = File(runnerDir, "ubuntu-rootfs")
    val workspacesDir: File = File(runnerDir, "workspaces")
    val codexHome: File = File(runnerDir, "codex-home")
    val logsDir: File = File(runnerDir, "job-logs")
    val prefixDir: File = File(runnerDir, "native/prefix")
    val homeDir: File = File(runnerDir, "native/home")
    val tmpDir: File = File(runnerDir, "native/tmp")
    /**
     * The VM directories sit inside each rootfs, so replacing a rootfs also removes its VM files.
     */
    val dockerVmDir: File = File(rootfsDir, "opt/garsatix/docker-vm")
    val ubuntuDockerVmDir: File = File(ubuntuRootfsDir, "opt/garsatix/docker-vm")
    /**
     * A system property overrides the bundled libproot.so. With no native library dir, the path is
     * just "libproot.so" relative to the working directory.
     */
    val prootPath: String = System.getProperty("garsatix.proot")
        ?: File(context.applicationInfo.nativeLibraryDir ?: "", "libproot.so").path
    /**
     * installAlpine writes the manifest only after the rootfs is in place, so its presence marks a
     * finished install.
     */
    private val manifestFile = File(runnerDir, "install-manifest.json")
    private val keepAlivePidFile = File(runnerDir, "alpine-keepalive.pid")

    /**
     * All three are needed: an executable proot, /bin/sh (a dangling link counts, see present) and
     * the manifest.
     */
    fun isProotReady(): Boolean =
        File(prootPath).canExecute() && present(File(rootfsDir, "bin/sh")) && manifestFile.isFile

    /**
     * Only these four files under usr/bin are checked, not whether they run.
     */
    fun hasDevTools(): Boolean =
        listOf("usr/bin/git", "usr/bin/node", "usr/bin/npm", "usr/bin/python3").all { present(File(rootfsDir, it)) }

    fun isUbuntuInstalled() = isUbuntuInstalledImpl()
    fun hasCodexCli() = hasCodexCliImpl()
    fun isAndroidGarsatixTarget() = isAndroidGarsatixTargetImpl()
    fun isGarsatixAgent(kind: String) = isGarsatixAgentImpl(kind)
    fun isAptConfigured() = isAptConfiguredImpl()
    fun isLoaderReady() = isLoaderReadyImpl()
    fun hasPackageTools() = hasPackageToolsImpl()
    fun hasArchiveTools() = hasArchiveToolsImpl()
    fun setupEnvironment(profile: String) = setupEnvironmentImpl(profile)
    fun prepareBootstrap(profile: String) = prepareBootstrapImpl(profile)
    fun stopUbuntuDockerVm() = stopUbuntuDockerVmImpl()
    fun stopDockerVm() = stopDockerVmImpl()
    fun runUbuntuCommand(workspacePath: String, script: String, timeoutMs: Long) = runUbuntuCommandImpl(workspacePath, script, timeoutMs)
    fun runShellCommand(cwd: String, script: String, timeoutMs: Long, env: Map<String, String>?) = runShellCommandImpl(cwd, script, timeoutMs, env)
    fun buildUbuntuCommand(workspacePath: String, command: String, cwd: String?, env: Map<String, String>?) = buildUbuntuCommandImpl(workspacePath, command, cwd, env)
    fun buildSshCommand(guestPath: String, job: MutableRunnerJob) = buildSshCommandImpl(guestPath, job)
    fun resolveProviderEnv(job: MutableRunnerJob) = resolveProviderEnvImpl(job)
    fun requestAppServer(method: String, paramsJson: String?, timeoutMs: Long) = requestAppServerImpl(method, paramsJson, timeoutMs)
    fun runJob(job: MutableRunnerJob, log: File) = runJobImpl(job, log)
    fun runOpenCode(job: MutableRunnerJob, log: File) = runOpenCodeImpl(job, log)
    fun runProcessJob(job: MutableRunnerJob, log: File, process: Process, workPath: String, attachments: List<String>, okMessage: String, label: String) =
        runProcessJobImpl(job, log, process, workPath, attachments, okMessage, label)

    /** "ubuntu" and "garsatix-native" have their own installers; every other profile installs the Alpine base rootfs. */
    fun installRuntime(profile: String): LocalAlpineRunnerStatus = when (profile) {
        "ubuntu" -> installUbuntuImpl(profile)
        "garsatix-native", "garsatix_native" -> installNativeImpl(profile)
        else -> installAlpine(profile)
    }

    private fun installAlpine(profile: String): LocalAlpineRunnerStatus {
        // An install that is already ready returns at once and downloads nothing.
        if (isProotReady()) return checkStatus("installed", null, false, "Android Alpine base runtime is installed.")
        // The archive name depends on the device architecture: on an arm64 device it ends in
        // -3.20-aarch64.tar.gz.
        val url = "$repoBase/rootfs/alpine-minirootfs-3.20-${runtimeArch()}.tar.gz"
        return try {
            // Created before the proot check, so even a failed install leaves workspacesDir and
            // checkStatus then reports "prepared".
            listOf(workspacesDir, codexHome, logsDir).forEach { it.mkdirs() }
            check(File(prootPath).canExecute()) { "proot not found: $prootPath" }
            // The unpacked tree passes only if it contains bin/sh.
            installArchive(url, rootfsDir, "the archive has no /bin/sh") { present(File(it, "bin/sh")) }
            val manifest = JSONObject().put("profile", profile).put("version", "3.20").put("arch", runtimeArch())
                .put("url", url).put("installedAtEpochMs", System.currentTimeMillis())
            writeJsonAtomically(manifestFile, manifest)
            checkStatus("installed", null, false, "Android Alpine base runtime is installed.")
        } catch (e: Exception) {
            // Any failure is turned into an install_failed status with the exception message;
            // nothing is thrown to the caller.
            checkStatus("install_failed", null, false, "Alpine install failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Downloads the tar.gz at [url], unpacks it beside [target], checks it with [valid] and only then
     * replaces [target] with it ([beforeReplace] runs just before). Throws with [invalid] or the failure.
     */
    internal fun installArchive(url: String, target: File, invalid: String, beforeReplace: () -> Unit = {}, valid: (File) -> Boolean) {
        // Both temporary paths sit beside the target, so the final rename stays within one
        // directory.
        val archive = File(target.parentFile, target.name + ".tar.gz.part")
        val staging = File(target.parentFile, target.name + ".new")
        try {
            download(url, archive)
            // Removes staging left over from an earlier failed attempt before unpacking.
            deleteTree(staging)
            unpackTarGz(archive, staging)
            check(valid(staging)) { invalid }
            // beforeReplace runs only after validation has passed, so a bad archive leaves the
            // current target untouched.
            beforeReplace()
            deleteTree(target)
            check(staging.renameTo(target)) { "cannot move ${target.name} into place" }
        } catch (e: Exception) {
            // On failure the staging tree is removed before rethrowing. The finally block deletes
            // the downloaded archive in both outcomes.
            deleteTree(staging)
            throw e
        } finally {
            archive.delete()
        }
    }

    /** Every field from what is on disk; with [fullCheck] the versions are asked inside the runtimes. */
    fun checkStatus(installState: String? = null, ubuntuInstallState: String? = null, fullCheck: Boolean = false, message: String? = null): LocalAlpineRunnerStatus {
        val installed = isProotReady()
        // Either directory is enough to count as prepared, even without a working install.
        val prepared = rootfsDir.isDirectory || workspacesDir.isDirectory
        // Without a full check, the git, node, npm and python fields are empty, codex and opencode
        // come from version files, and ok is false.
        val versions = if (fullCheck && installed) probeAlpineVersions() else RuntimeVersions(
            "", "", "", "", readVersionFile(rootfsDir, "codex"), readVersionFile(rootfsDir, "opencode"), false, "",
        )
        // A failed lookup of the latest versions does not fail the status; its message goes into
        // the log field with ok false.
        val latest = try {
            latestAgentVersionsImpl()
        } catch (e: Exception) {
            AgentRuntimeLatestVersions("", "", e.message ?: e.javaClass.simpleName, false)
        }
        // The pid is reported only while that process is alive; a stale pid file gives "".
        val keepAlivePid = if (isAlive(keepAlivePidFile)) keepAlivePidFile.readText().trim() else ""
        // probe turns any exception from these checks into false, so one broken runtime cannot
        // stop the status report.
        val ubuntuInstalled = probe { isUbuntuInstalled() }
        val ubuntuCodex = ubuntuInstalled && probe { hasCodexCli() }
        var ubuntuCodexVersion = readVersionFile(ubuntuRootfsDir, "codex")
        var ubuntuCheckOk = false
        var ubuntuCheckLog = ""
        // Runs only on a full check with codex present in Ubuntu: it runs codex --version in the
        // runtime_status workspace with a 60-second limit.
        if (fullCheck && ubuntuCodex) {
            val result = runCatching { runUbuntuCommand(createWorkspace("runtime_status", false).hostPath, "codex --version", 60000L) }
            ubuntuCheckOk = result.getOrNull()?.exitCode == 0
            // Keeps the command output, or the exception message if the call threw, limited to its
            // last 2000 characters.
            ubuntuCheckLog = result.fold({ it.output }, { it.message ?: it.javaClass.simpleName }).takeLast(2000)
            // The version is taken from that output, e.g. "codex-cli 0.46.0" gives "0.46.0".
            ubuntuCodexVersion = versionToken(ubuntuCheckLog)
        }
        val nativeShell = present(File(prefixDir, "bin/sh"))
        val nativeApt = probe { isAptConfigured() }
        val bootstrapVersionFile = File(prefixDir, "etc/garsatix-bootstrap-version")
        val nativeCodex = nativeAgent("codex", fullCheck)
        val nativeOpenCode = nativeAgent("opencode", fullCheck)
        val vm = vmState(dockerVmDir)
        val ubuntuVm = vmState(ubuntuDockerVmDir)
        // The arguments are positional and must follow the order of LocalAlpineRunnerStatus's
        // parameters. An explicit installState, ubuntuInstallState or message replaces the derived
        // value.
        return LocalAlpineRunnerStatus(
            prepared, installed,
            installState ?: if (installed) "installed" else if (prepared) "prepared" else "not_installed",
            rootfsDir.absolutePath, workspacesDir.absolutePath, manifestFile.absolutePath, prootPath, codexHome.absolutePath,
            Build.SUPPORTED_ABIS.firstOrNull() ?: runtimeArch(),
            message ?: defaultMessage(installed),
            hasDevTools(), agentPresent(rootfsDir, "codex"), present(File(rootfsDir, "usr/bin/qemu-system-aarch64")),
            vm[0], vm[1], vm[2], dockerVmDir.absolutePath,
            versions.git, versions.node, versions.npm, versions.python, versions.codex, versions.opencode,
            latest.codex, latest.opencode,
            newer(latest.codex, versions.codex), newer(latest.opencode, versions.opencode), latest.ok, latest.log,
            versions.ok, versions.log,
            keepAlivePid.isNotEmpty(), keepAlivePid,
            ubuntuInstalled, ubuntuRootfsDir.absolutePath,
            ubuntuInstallState ?: if (ubuntuInstalled) "installed" else "not_installed",
            ubuntuCodex, ubuntuCodexVersion, ubuntuCheckOk, ubuntuCheckLog,
            present(File(ubuntuRootfsDir, "usr/bin/qemu-system-aarch64")), ubuntuVm[0], ubuntuVm[1], ubuntuVm[2], ubuntuDockerVmDir.absolutePath,
            File(runnerDir, "native-install-manifest.json").isFile && nativeShell,
            bootstrapVersionFile.isFile, if (bootstrapVersionFile.isFile) bootstrapVersionFile.readText().trim() else "",
            nativeShell, nativeApt, present(File(prefixDir, "bin/node")), probe { hasArchiveTools() },
            nativeShell && nativeApt && probe { isLoaderReady() },
            prefixDir.absolutePath, homeDir.absolutePath,
            File(prefixDir, "etc/garsatix-repo.log").let { if (it.isFile) readFileTruncated(it) else "" },
            nativeCodex.installed, nativeCodex.version, nativeCodex.ok, nativeCodex.path, nativeCodex.log,
            nativeOpenCode.installed, nativeOpenCode.version, nativeOpenCode.ok, nativeOpenCode.path,
        )
    }

    /**
     * Holds one native agent's result for checkStatus: whether it is installed, its version,
     * whether it is ok, its path and its check log.
     */
    private class NativeAgent(val installed: Boolean, val version: String, val ok: Boolean, val path: String, val log: String)

    private fun nativeAgent(name: String, fullCheck: Boolean): NativeAgent {
        val file = File(prefixDir, "bin/$name")
        /**
         * A missing binary reports not installed but still gives the path where it was looked for.
         */
        if (!present(file)) return NativeAgent(false, "", false, file.absolutePath, "")
        if (!fullCheck) {
            val version = readVersionFile(prefixDir, name)
            // The quick check trusts the version file; ok is true only when that file is
            // non-empty.
            return NativeAgent(true, version, version.isNotEmpty(), file.absolutePath, "")
        }
        /**
         * Runs in the prefix's home, creating it first, with a 60-second limit.
         */
        val result = runCatching { runShellCommand(homeDir.also { it.mkdirs() }.absolutePath, "$name --version", 60000L, null) }
        val log = result.fold({ it.output }, { it.message ?: it.javaClass.simpleName }).takeLast(2000)
        return NativeAgent(true, versionToken(log), result.getOrNull()?.exitCode == 0, file.absolutePath, log)
    }

    /** prepared, running, codex ready */
    private fun vmState(vmDir: File): BooleanArray {
        val versionFile = File(vmDir, "garsatix-vm-version")
        // Counts as prepared only with the start script and a version file reading exactly "4";
        // any other version reads as not prepared.
        val prepared = File(vmDir, "run-docker-vm.sh").isFile && versionFile.isFile && versionFile.readText().trim() == "4"
        // Ready needs prepared as well as the marker file; running only needs a live pid in
        // vm.pid.
        return booleanArrayOf(prepared, isAlive(File(vmDir, "vm.pid")), prepared && File(vmDir, "codex-vm-ready").exists())
    }

    private fun probeAlpineVersions(): RuntimeVersions {
        // For each tool, prints "name=" and then the first line of its --version output, or
        // nothing when the command is missing. For example "node=v20.15.1" yields "20.15.1".
        val script = "for c in git node npm python3 codex opencode; do printf '%s=' \"\$c\"; " +
            "if command -v \"\$c\" >/dev/null 2>&1; then \"\$c\" --version 2>&1 | head -n 1; else echo; fi; done"
        val result = runCommand(createWorkspace("runtime_status", false).hostPath, script, 60000L)
        // Lines without "=" after at least one character, such as stray output, are dropped.
        val found = result.output.lines().mapNotNull { line ->
            line.indexOf('=').takeIf { it > 0 }?.let { line.substring(0, it) to versionToken(line.substring(it + 1)) }
        }.toMap()
        fun version(name: String) = found[name].orEmpty()
        // ok reflects the exit code of the whole script, not of each tool.
        return RuntimeVersions(version("git"), version("node"), version("npm"), version("python3"), version("codex"), version("opencode"), result.exitCode == 0, result.output.takeLast(2000))
    }

    private fun defaultMessage(installed: Boolean) = when {
        installed && hasDevTools() -> "Android Alpine full runtime is installed."
        installed -> "Android Alpine base runtime is installed; full toolchain is not ready yet."
        rootfsDir.isDirectory || workspacesDir.isDirectory -> "Android local Alpine runner directories exist, but the runtime is not installed."
        else -> "Android local Alpine runner has not been installed yet."
    }

    private fun probe(check: () -> Boolean): Boolean = try {
        check()
    } catch (e: Exception) {
        false
    }

    /**
     * usr/local/bin is checked before usr/bin; either one is enough.
     */
    private fun agentPresent(root: File, name: String) =
        present(File(root, "usr/local/bin/$name")) || present(File(root, "usr/bin/$name"))

    /** Keeps an Alpine process alive (and the foreground service with it) so the runtime starts fast. */
    fun startEnvironment() {
        // Companion is the lock for keepAlive and the proxy, so start and stop from different
        // instances cannot interleave.
        synchronized(Companion) {
            // A keep-alive is started only when none is alive and the Alpine runtime is ready.
            if (!isAlive(keepAlivePidFile) && isProotReady()) {
                // The shell prints its $$ and then execs cat, which keeps that pid. Mask 12 has
                // bit 8 set, so cwd is dropped and the command runs at /work.
                val process = createProotBuilder(commandArgv(this, createWorkspace("runtime_keepalive", false).hostPath, "echo \$\$; exec cat >/dev/null", null, 12))
                    .redirectErrorStream(true).start()
                // It lives until its stdin closes, at the latest when this process ends.
                val pid = BufferedReader(InputStreamReader(process.inputStream, StandardCharsets.UTF_8)).readLine()?.trim().orEmpty()
                // Kept in the companion so that stopEnvironment on another instance can kill it.
                keepAlive = process
                keepAlivePidFile.writeText(pid)
            }
        }
        // The service is started even when a keep-alive was already running or the runtime is not
        // ready.
        serviceAction("ai.garsatix.action.RUNNER_ENVIRONMENT_START", true)
    }

    fun stopEnvironment() {
        synchronized(Companion) {
            // Kills the Process this app holds, then also the pid recorded in the file, which
            // covers a keep-alive whose Process object is not held here.
            keepAlive?.let { killTree(it) }
            keepAlive = null
            if (isAlive(keepAlivePidFile)) runCatching { Runtime.getRuntime().exec(arrayOf("kill", keepAlivePidFile.readText().trim())).waitFor() }
            // The pid file is removed even if the kill failed.
            keepAlivePidFile.delete()
        }
        serviceAction("ai.garsatix.action.RUNNER_ENVIRONMENT_STOP", false)
    }

    private fun serviceAction(action: String, foreground: Boolean) {
        val intent = Intent(context, RunnerForegroundService::class.java).setAction(action)
        runCatching {
            // The service's context is set before it starts. runCatching swallows a refused start,
            // so stopping and starting never throw here.
            RunnerForegroundService.appContext = context.applicationContext
            if (foreground) ContextCompat.startForegroundService(context, intent) else context.startService(intent)
        }
    }

    fun createWorkspace(workspaceId: String?, useGarsatixNative: Boolean): LocalAlpineWorkspace {
        // A blank id gets "ws_" plus 12 random hex digits. Any other id is sanitized, e.g. "my
        // job/1" becomes "my_job_1".
        val id = if (workspaceId.isNullOrBlank()) newWorkspaceId() else sanitizeIdentifier(workspaceId)
        // Garsatix Native workspaces live under the prefix's home, so their jobs run in the prefix, not in Alpine.
        val dir = File(if (useGarsatixNative) File(homeDir, "workspaces") else workspacesDir, id).also { it.mkdirs() }
        // The third value is the root of the runtime the workspace's jobs run in.
        return LocalAlpineWorkspace(id, dir.absolutePath, (if (useGarsatixNative) prefixDir else rootfsDir).absolutePath)
    }

    fun createWorkspace(workspaceId: String?, kind: String, workspacePathOverride: String?): LocalAlpineWorkspace {
        // An override path is used as given, not sanitized, and is created if missing.
        if (workspacePathOverride.isNullOrBlank()) return createWorkspace(workspaceId, isGarsatixAgent(kind))
        val dir = File(workspacePathOverride).also { it.mkdirs() }
        val id = if (workspaceId.isNullOrBlank()) newWorkspaceId() else sanitizeIdentifier(workspaceId)
        return LocalAlpineWorkspace(id, dir.absolutePath, (if (isGarsatixAgent(kind)) prefixDir else rootfsDir).absolutePath)
    }

    private fun newWorkspaceId() = "ws_" + UUID.randomUUID().toString().replace("-", "").take(12)

    /** argv of `sh -lc command` in Alpine proot: the workspace at /work (and at cwd when it is a project path). */
    internal fun alpineCommand(workspacePath: String, command: String, cwd: String?): List<String> {
        // With no cwd, the command starts at /work.
        val dir = cwd ?: "/work"
        File(workspacePath).mkdirs()
        codexHome.mkdirs()
        // -0 makes the command see itself as root; /dev, /proc and /sys are bound from the host.
        val argv = mutableListOf(prootPath, "-0", "-r", rootfsDir.absolutePath, "-b", "/dev", "-b", "/proc", "-b", "/sys")
        // proot names a directory bound twice by its first binding, so getcwd() in the project reports the project path.
        if (dir.startsWith("/home/agent/Projects/")) argv += listOf("-b", "$workspacePath:$dir")
        // For cwd "/home/agent/Projects/app", the workspace is bound at both that path and /work.
        // codexHome always appears at /codex-home.
        argv += listOf("-b", "$workspacePath:/work", "-b", "${codexHome.absolutePath}:/codex-home", "-w", dir, "/bin/sh", "-lc", command)
        return argv
    }

    /** A ProcessBuilder with the runtime's environment (also used for Ubuntu and native argv). */
    fun createProotBuilder(argv: List<String>): ProcessBuilder {
        val builder = ProcessBuilder(argv)
        val env = builder.environment()
        // The inherited Android environment is cleared, so only the variables set below reach the
        // process.
        env.clear()
        env["PATH"] = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"
        env["HOME"] = "/root"
        env["CODEX_HOME"] = "/codex-home"
        env["TMPDIR"] = "/tmp"
        env["LANG"] = "C.UTF-8"
        // proot gets a temporary directory under the app's cache, created if missing.
        env["PROOT_TMP_DIR"] = File(context.cacheDir, "proot-tmp").also { it.mkdirs() }.absolutePath
        val loader = File(context.applicationInfo.nativeLibraryDir ?: "", "libproot-loader.so")
        // Set only when the loader library exists in the native library dir.
        if (loader.isFile) env["PROOT_LOADER"] = loader.absolutePath
        env["GARSATIX_RUNTIME_REPO"] = repoBase
        env.putAll(proxyEnv())
        runnerDir.mkdirs()
        // Every process starts in runnerDir, created if missing.
        return builder.directory(runnerDir)
    }

    /** http(s) proxy variables pointing at the process-wide LocalProxy, or none when it cannot listen. */
    fun proxyEnv(): Map<String, String> {
        // The proxy is created once per process under the Companion lock. If creating it or
        // reading its port throws, no proxy variables are set.
        val port = try {
            synchronized(Companion) {
                (proxy ?: LocalProxy(context.applicationContext).also { proxy = it })
            }.listeningPort
        } catch (e: Exception) {
            return emptyMap()
        }
        val url = "http://127.0.0.1:$port"
        // Loopback addresses bypass the proxy.
        val noProxy = "localhost,127.0.0.1,::1"
        return mapOf(
            "http_proxy" to url, "https_proxy" to url, "HTTP_PROXY" to url, "HTTPS_PROXY" to url,
            "no_proxy" to noProxy, "NO_PROXY" to noProxy,
        )
    }

    /** `sh -c script` in Alpine proot with hostPath at /work; killed after timeoutMs (exit 124). */
    fun runCommand(hostPath: String, script: String, timeoutMs: Long): CommandResult =
        runProcess(alpineCommand(hostPath, script, null), timeoutMs)

    /** Runs argv through createProotBuilder, stdout and stderr gathered; killed after timeoutMs (exit 124). */
    fun runProcess(argv: List<String>, timeoutMs: Long): CommandResult {
        val output = StringBuilder()
        val process = try {
            // If the process cannot start, the result carries the message and exit code 127.
            createProotBuilder(argv).redirectErrorStream(true).start()
        } catch (e: Exception) {
            return CommandResult(e.message ?: e.javaClass.simpleName, 127)
        }
        // Closing stdin gives EOF to any command that reads input, so it cannot wait forever.
        process.outputStream.close()
        // The merged output is read on the shared executor into output, which is read here under
        // its own lock.
        val pump = executor.submit(ProcessErrorPump(this, process, output, 0))
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            // On timeout the whole process tree is killed, the reader gets up to 5 seconds to
            // finish, and the exit code is 124.
            killTree(process)
            runCatching { pump.get(5, TimeUnit.SECONDS) }
            return CommandResult(synchronized(output) { output.toString() } + "\nTimed out after $timeoutMs ms.\n", 124)
        }
        // After a normal exit, waits up to 10 seconds for the remaining output.
        runCatching { pump.get(10, TimeUnit.SECONDS) }
        return CommandResult(synchronized(output) { output.toString() }, process.exitValue())
    }

    /** Appends to the job's output (under its lock) and to its log. */
    fun writeLog(job: MutableRunnerJob, log: File, text: String) {
        // Keeps only the last 200 000 characters: a length of 200 050 drops the first 50.
        synchronized(job.output) {
            job.output.append(text)
            if (job.output.length > OUTPUT_LIMIT) job.output.delete(0, job.output.length - OUTPUT_LIMIT)
        }
        appendToLog(log, text)
    }

    /** writeLog for the lines VmLineHandler reads; docker_vm_start's request line starts the VM (startVmOnRequestImpl). */
    fun appendJobLog(job: MutableRunnerJob, log: File, text: String) {
        writeLog(job, log, text)
        // Each logged text is also passed on, so a VM start request line can start the VM.
        startVmOnRequestImpl(job, text)
    }

    /** Touches the job and persists its state; a cancelled job stays cancelled whatever its process did after. */
    fun markUpdated(job: MutableRunnerJob) {
        // Every call refreshes the update time before the state is written.
        job.updatedAtEpochMs = System.currentTimeMillis()
        if (job.status == "cancelled") {
            // add returns true only the first time, so each cancelled job gets one stopper task; a
            // cancel with no exit code records 130.
            if (cancelled.add(job.jobId)) executor.execute { stopWhenStarted(job) }
            if (job.exitCode == null) job.exitCode = 130
        } else if (job.jobId in cancelled) {
            job.status = "cancelled"
            job.exitCode = 130
            job.message = "Job cancelled."
        }
        writeJobMetadata(job)
    }

    /** Kills the cancelled job's process, also one that its task starts only after the cancel. */
    private fun stopWhenStarted(job: MutableRunnerJob) {
        // Polls 600 times at 100 ms, about a minute, for the job to get a process, then gives up.
        for (i in 0 until 600) {
            val process = job.process
            if (process != null) return killTree(process)
            Thread.sleep(100)
        }
    }

    /** Publishes the job's state; when it has ended, writes the exit marker into its log and releases the service. */
    fun updateNotification(job: MutableRunnerJob) {
        // Restores a cancelled status that was overwritten before the state is published.
        if (job.jobId in cancelled && job.status != "cancelled") markUpdated(job)
        writeJobMetadata(job)
        // finished.add makes the marker and the service stop happen once per job, however often
        // this runs. A null exit code writes 0 for succeeded and 1 otherwise, e.g. a failed job
        // with none writes 1.
        if (job.status in TERMINAL && finished.add(job.jobId)) {
            appendToLog(File(job.logPath), "\n$EXIT_MARKER${job.exitCode ?: (if (job.status == "succeeded") 0 else 1)}\n")
            GarsatixRunnerHelper.stopRunnerService(context, job.jobId)
        }
    }

    fun syncProcessState(job: MutableRunnerJob, throttled: Boolean) = writeJobFile(job, throttled)

    /** The managed_process job file (readJob). [throttled] skips the write when the last one is under a second old. */
    fun writeJobFile(job: MutableRunnerJob, throttled: Boolean) {
        val now = System.currentTimeMillis()
        val last = lastJobFileWrite[job.jobId]
        // A throttled call within 1000 ms of the last write is skipped. An unthrottled call always
        // writes and resets the clock.
        if (throttled && last != null && now - last < 1000L) return
        lastJobFileWrite[job.jobId] = now
        // The managed_process file lives in managed-jobs/, apart from the jobs/ state file.
        writeJsonAtomically(File(runnerDir, "managed-jobs/${sanitizeIdentifier(job.jobId)}.json"), jobJson(job))
    }

    /** The job state file (findJobStateFile, readManagedJob). */
    fun writeJobMetadata(job: MutableRunnerJob) = writeJsonAtomically(findJobStateFile(job.jobId), jobJson(job))

    fun findJobStateFile(jobId: String): File = File(runnerDir, "jobs/${sanitizeIdentifier(jobId)}.json")

    fun readJob(jobId: String): RunnerJobSnapshot? = readSnapshot(File(runnerDir, "managed-jobs/${sanitizeIdentifier(jobId)}.json"))

    fun readManagedJob(jobId: String): RunnerJobSnapshot? = readSnapshot(findJobStateFile(jobId))

    /**
     * A null exit code is stored as JSON null, which readSnapshot reads back as null.
     */
    private fun jobJson(job: MutableRunnerJob) = JSONObject()
        .put("jobId", job.jobId).put("kind", job.kind).put("status", job.status).put("exitCode", job.exitCode ?: JSONObject.NULL)
        .put("workspaceId", job.workspaceId).put("workspacePath", job.workspacePath).put("logPath", job.logPath)
        .put("command", job.command).put("projectName", job.projectName).put("chatId", job.chatId)
        .put("createdAtEpochMs", job.createdAtEpochMs).put("updatedAtEpochMs", job.updatedAtEpochMs).put("message", job.message)

    private fun readSnapshot(file: File): RunnerJobSnapshot? {
        if (!file.isFile) return null
        val json = runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull() ?: return null
        val logPath = json.optString("logPath", "")
        val log = File(logPath)
        // Falls back to an "updated" key and then to 0. createdAtEpochMs falls back to this value.
        val updated = json.optLong("updatedAtEpochMs", json.optLong("updated", 0L))
        return RunnerJobSnapshot(
            json.optString("jobId", ""), json.optString("kind", ""), json.optString("status", ""),
            if (json.isNull("exitCode")) null else json.optInt("exitCode"),
            json.optString("workspaceId", ""), json.optString("workspacePath", ""), logPath,
            if (logPath.isNotEmpty() && log.isFile) readFileTruncated(log) else "",
            json.optLong("createdAtEpochMs", updated), updated, json.optString("message", ""), json.optString("chatId", ""),
        )
    }

    /** Deletes a tree without following symbolic links (a rootfs holds absolute links to its own /). */
    fun deleteTree(file: File) {
        val path = file.toPath()
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
        // Descends only into a real directory; a link, even to a directory, is removed without
        // touching its target.
        if (PathOperation(0).invoke(path) == false && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            file.listFiles()?.forEach { deleteTree(it) }
        }
        // The path itself is handled after its children.
        PathOperation(1).invoke(path)
    }

    fun download(url: String, target: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        // 15 seconds to connect and 60 seconds between reads, not for the whole download.
        connection.connectTimeout = 15000
        connection.readTimeout = 60000
        try {
            // Any status but 200 throws with the code and the URL.
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode} for $url" }
            target.parentFile?.mkdirs()
            // An existing target file is overwritten.
            connection.inputStream.use { input -> FileOutputStream(target).use { input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
    }

    /** Unpacks a tar.gz (ustar and GNU long names; files, directories, symbolic and hard links) into [dir]. */
    fun unpackTarGz(archive: File, dir: File) {
        // The canonical root is the base of the containment check below.
        val root = dir.canonicalFile.also { it.mkdirs() }
        GZIPInputStream(BufferedInputStream(archive.inputStream())).use { input ->
            val header = ByteArray(512)
            var longName: String? = null
            var longLink: String? = null
            // Reads 512-byte headers until the stream ends or an all-zero block appears.
            while (readBlock(input, header)) {
                if (header.all { it.toInt() == 0 }) break
                val type = header[156].toInt().toChar()
                // Size is octal text at offset 124, e.g. "00000001750" is 1000 bytes.
                val size = octal(header, 124, 12)
                // L (long name), K (long link) and x (pax) entries carry data that applies only to
                // the next entry.
                if (type == 'L' || type == 'K' || type == 'x') {
                    val data = String(readData(input, size), StandardCharsets.UTF_8)
                    when (type) {
                        'L' -> longName = data.trimEnd('\u0000')
                        'K' -> longLink = data.trimEnd('\u0000')
                        else -> data.lines().forEach { record ->
                            val text = record.substringAfter(' ', "")
                            if (text.startsWith("path=")) longName = text.removePrefix("path=")
                            if (text.startsWith("linkpath=")) longLink = text.removePrefix("linkpath=")
                        }
                    }
                    continue
                }
                // With the ustar magic, the 155-byte prefix field is joined to the name with "/".
                val prefix = if (String(header, 257, 5, StandardCharsets.US_ASCII) == "ustar") text(header, 345, 155) else ""
                val name = longName ?: (if (prefix.isEmpty()) "" else "$prefix/") + text(header, 0, 100)
                val link = longLink ?: text(header, 157, 100)
                // Cleared so a long name or link is never applied to a later entry.
                longName = null
                longLink = null
                // A leading "/" is stripped, so absolute names land inside root.
                val target = File(root, name.trimStart('/'))
                // Rejects names that leave root after normalizing, e.g. "../etc/x" throws "bad
                // path in archive".
                check(target.path == root.path || target.toPath().normalize().startsWith(root.toPath())) { "bad path in archive: $name" }
                when (type) {
                    '5' -> target.mkdirs()
                    '2' -> {
                        target.parentFile?.mkdirs()
                        Files.deleteIfExists(target.toPath())
                        // The link target is stored exactly as written; absolute targets are
                        // allowed, as in a rootfs.
                        Files.createSymbolicLink(target.toPath(), Paths.get(link))
                    }
                    '1' -> {
                        target.parentFile?.mkdirs()
                        // A hard link becomes a copy of the earlier entry it names, looked up
                        // under root.
                        File(root, link.trimStart('/')).copyTo(target, true)
                    }
                    '0', '\u0000', '7' -> {
                        target.parentFile?.mkdirs()
                        Files.deleteIfExists(target.toPath())
                        FileOutputStream(target).use { out -> copyData(input, out, size) }
                        // Mode bit 64 (octal 0100, owner execute) makes the file executable for
                        // everyone: 0755 is 493, and 493 and 64 gives 64.
                        if (octal(header, 100, 8) and 64L != 0L) target.setExecutable(true, false)
                        // copyData already consumed the data and its padding, so the skip below
                        // must not run.
                        continue
                    }
                }
                // Directories, links and any other types skip whatever data they carry.
                readData(input, size)
            }
        }
    }

    /** A file that exists, a symbolic link counted as present even when its target is absolute. */
    fun present(file: File): Boolean = Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)

    /** The pid written in [pidFile] is a live process. */
    fun isAlive(pidFile: File): Boolean {
        val pid = if (pidFile.isFile) pidFile.readText().trim() else ""
        // Only an all-digit pid with a /proc entry counts as alive.
        return pid.isNotEmpty() && pid.all { it.isDigit() } && File("/proc/$pid").exists()
    }

    companion object {
        private const val OUTPUT_LIMIT = 200_000
        private const val LOG_TAIL_BYTES = 65_536L
        /**
         * updateNotification writes this line and parseJobStatus reads it back.
         */
        private const val EXIT_MARKER = "__GARSATIX_JOB_EXIT="
        private val TERMINAL = setOf("succeeded", "failed", "cancelled")

        /** Live jobs of this process. */
        @JvmField
        val cache: ConcurrentHashMap<String, MutableRunnerJob> = ConcurrentHashMap()

        /**
         * A cached pool creates threads as needed, so pumps and stoppers never wait in a queue.
         */
        @JvmField
        val executor: ExecutorService = Executors.newCachedThreadPool()

        @JvmField val DOCKER_VM_STATUS_SCRIPT: String = NativeScripts.DOCKER_VM_STATUS_SCRIPT
        @JvmField val DOCKER_VM_MINIMAL_SCRIPT: String = NativeScripts.DOCKER_VM_MINIMAL_SCRIPT
        @JvmField val DOCKER_VM_MINIMAL_UBUNTU_SCRIPT: String = NativeScripts.DOCKER_VM_MINIMAL_UBUNTU_SCRIPT
        @JvmField val DOCKER_VM_START_SCRIPT: String = NativeScripts.DOCKER_VM_START_SCRIPT
        @JvmField val DOCKER_VM_SMOKE_SCRIPT: String = NativeScripts.DOCKER_VM_SMOKE_SCRIPT
        @JvmField val CODEX_VM_PREFLIGHT_SCRIPT: String = NativeScripts.CODEX_VM_PREFLIGHT_SCRIPT
        @JvmField val CODEX_VM_PREFLIGHT_UBUNTU_SCRIPT: String = NativeScripts.CODEX_VM_PREFLIGHT_UBUNTU_SCRIPT
        @JvmField val BOOTSTRAP_FULL_SCRIPT: String = NativeScripts.BOOTSTRAP_FULL_SCRIPT
        @JvmField val BOOTSTRAP_CODEX_UBUNTU_SCRIPT: String = NativeScripts.BOOTSTRAP_CODEX_UBUNTU_SCRIPT
        @JvmField val AGENTS_INSTALL_SCRIPT: String = AgentScripts.AGENTS_INSTALL_SCRIPT
        @JvmField val CODEX_INSTALL_SCRIPT: String = AgentScripts.CODEX_INSTALL_SCRIPT
        @JvmField val OPENCODE_INSTALL_SCRIPT: String = AgentScripts.OPENCODE_INSTALL_SCRIPT
        @JvmField val NATIVE_AGENTS_INSTALL_SCRIPT: String = AgentScripts.NATIVE_AGENTS_INSTALL_SCRIPT
        @JvmField val NATIVE_CODEX_INSTALL_SCRIPT: String = AgentScripts.NATIVE_CODEX_INSTALL_SCRIPT
        @JvmField val NATIVE_OPENCODE_INSTALL_SCRIPT: String = AgentScripts.NATIVE_OPENCODE_INSTALL_SCRIPT

        /**
         * proxy and keepAlive are read and written only under the Companion lock.
         */
        private var proxy: LocalProxy? = null
        private var keepAlive: Process? = null
        /**
         * Ids stay in cancelled and finished for the life of the process.
         */
        private val cancelled: MutableSet<String> = ConcurrentHashMap.newKeySet()
        private val finished: MutableSet<String> = ConcurrentHashMap.newKeySet()
        private val lastJobFileWrite = ConcurrentHashMap<String, Long>()

        /** Base URL of the runtime repository (rootfs archives, installers, latest versions). */
        @JvmStatic
        val repoBase: String get() = System.getProperty("garsatix.runtime.repo", "https://repo.runtime.example").trimEnd('/')

        /** Java's view of `checkStatus(...)` with defaults: bits 1, 2, 4 and 8 of mask default the 4 values. */
        @JvmStatic
        fun checkStatus(runner: LocalRunner, installState: String?, ubuntuInstallState: String?, fullCheck: Boolean, message: String?, mask: Int): LocalAlpineRunnerStatus =
            runner.checkStatus(
                if (mask and 1 != 0) null else installState,
                if (mask and 2 != 0) null else ubuntuInstallState,
                if (mask and 4 != 0) false else fullCheck,
                if (mask and 8 != 0) null else message,
            )

        /** argv for `sh -lc command` in Alpine proot; bit 8 of mask drops cwd (then /work). */
        @JvmStatic
        fun commandArgv(runner: LocalRunner, workspacePath: String, command: String, cwd: String?, mask: Int): List<String> {
            // Bit 8 drops cwd, so mask 12 runs at /work. When nativeArgvImpl gives null, the
            // Alpine argv is used.
            val dir = if (mask and 8 != 0) null else cwd
            return runner.nativeArgvImpl(workspacePath, command, dir) ?: runner.alpineCommand(workspacePath, command, dir)
        }

        /** The same for Ubuntu. */
        @JvmStatic
        fun ubuntuCommandArgv(runner: LocalRunner, workspacePath: String, command: String, cwd: String?, mask: Int): List<String> =
            runner.ubuntuCommandArgvImpl(workspacePath, command, if (mask and 8 != 0) null else cwd)

        /** Reads UTF-8 lines until the end or until onLine returns Boolean.FALSE; a read error goes to onError. */
        @JvmStatic
        fun readLines(input: InputStream, onError: (Throwable) -> Any?, onLine: (String) -> Any?) {
            try {
                BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        // Only a Boolean false stops reading; any other return value continues.
                        if (onLine(line) == false) break
                    }
                }
            } catch (t: Throwable) {
                // Exceptions thrown by onLine are caught here too and passed to onError.
                onError(t)
            }
        }

        /** readLines that ignores read errors (a stream closed by destroy() on cancel is normal). */
        @JvmStatic
        fun readLinesChecked(runner: LocalRunner, input: InputStream, onLine: (String) -> Any?) = readLines(input, {}, onLine)

        @JvmStatic
        fun appendToLog(log: File, text: String) {
            try {
                log.parentFile?.mkdirs()
                // Opened in append mode. A failure loses only that piece of text.
                FileOutputStream(log, true).use { it.write(text.toByteArray(StandardCharsets.UTF_8)) }
            } catch (e: Exception) {
                // Logging is best effort.
            }
        }

        @JvmStatic
        fun writeLog(log: File, text: String) = appendToLog(log, text)

        @JvmStatic
        fun copyAttachments(job: MutableRunnerJob, log: File, projectPath: String): List<String> = copyAttachmentsImpl(job, log, projectPath)

        @JvmStatic
        fun normalizeModel(value: String?): String? = normalizeModelImpl(value)

        @JvmStatic
        fun normalizeReasoningEffort(value: String?): String? = normalizeReasoningEffortImpl(value)

        @JvmStatic
        fun normalizeServiceTier(value: String?): String? = normalizeServiceTierImpl(value)

        @JvmStatic
        fun normalizeResumeId(value: String?): String? = normalizeResumeIdImpl(value)

        @JvmStatic
        fun buildVmSetupScript(workspaceId: String, hostLabel: String, ubuntu: Boolean): String = buildVmSetupScriptImpl(workspaceId, hostLabel, ubuntu)

        @JvmStatic
        fun getAlpineWorkPath(workspaceId: String): String = getAlpineWorkPathImpl(workspaceId)

        @JvmStatic
        fun vmWorkspaceName(workspaceId: String): String = vmWorkspaceNameImpl(workspaceId)

        @JvmStatic
        fun isUbuntuCommand(kind: String): Boolean = isUbuntuCommandImpl(kind)

        /** POSIX single quotes; nothing inside is expanded. */
        @JvmStatic
        fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

        /** Directory name of a project under /home/agent/Projects/ ("project" when the name is blank). */
        @JvmStatic
        fun projectDirName(projectName: String?, workspaceId: String?): String =
            projectName.orEmpty().trim().replace(Regex("[^\\p{L}\\p{N}._-]+"), "-").trim('-', '.').take(80).ifEmpty { "project" }

        @JvmStatic
        fun getAgentProjectPath(job: MutableRunnerJob): String =
            "/home/agent/Projects/" + projectDirName(job.projectName, job.workspaceId)

        @JvmStatic
        fun runtimeStatusEvent(text: String): String = JSONObject().put("type", "item.started")
            .put("item", JSONObject().put("type", "runtimeStatus").put("text", text).put("status", "in_progress")).toString()

        /** A file-name-safe form of an id. */
        @JvmStatic
        fun sanitizeIdentifier(id: String): String = id.replace(Regex("[^A-Za-z0-9._-]"), "_").take(128).ifEmpty { "_" }

        /** The last 64 KiB of a file as UTF-8. */
        @JvmStatic
        fun readFileTruncated(file: File): String = RandomAccessFile(file, "r").use { raf ->
            val start = maxOf(0L, raf.length() - LOG_TAIL_BYTES)
            // For a 100 000-byte file, reading starts at 34 464 and takes 65 536 bytes. The cut
            // can fall inside a UTF-8 character.
            val bytes = ByteArray((raf.length() - start).toInt())
            raf.seek(start)
            raf.readFully(bytes)
            String(bytes, StandardCharsets.UTF_8)
        }

        /** The job's end as its log tells it: the last exit-code marker, else the last codex turn event. */
        @JvmStatic
        fun parseJobStatus(logText: String): RecoveredLogStatus? {
            // Scans from the newest line, so the last marker or turn event decides.
            for (line in logText.lines().asReversed()) {
                val text = line.trim()
                val code = when {
                    // A marker whose value is not a number is skipped and the scan goes on.
                    text.startsWith(EXIT_MARKER) -> text.removePrefix(EXIT_MARKER).trim().toIntOrNull()
                    text.startsWith("__VM_AGENT_CODEX_EXIT=") -> text.removePrefix("__VM_AGENT_CODEX_EXIT=").trim().toIntOrNull()
                    else -> null
                }
                // 0 means succeeded, 130 means cancelled, and any other code means failed.
                if (code != null) return when (code) {
                    0 -> RecoveredLogStatus("succeeded", "Exit code 0.")
                    130 -> RecoveredLogStatus("cancelled", "Job cancelled.")
                    else -> RecoveredLogStatus("failed", "Exit code $code.")
                }
                // Only lines that start with "{" count as events, so plain text that mentions
                // these types is ignored.
                if (text.startsWith("{") && text.contains("\"type\":\"turn.completed\"")) return RecoveredLogStatus("succeeded", "Turn completed.")
                if (text.startsWith("{") && (text.contains("\"type\":\"turn.failed\"") || text.contains("\"type\":\"error\""))) {
                    return RecoveredLogStatus("failed", "Turn failed.")
                }
            }
            // null when the log has no marker and no turn event.
            return null
        }

        /** The job kind a log most likely came from. */
        @JvmStatic
        fun detectEngineKind(logText: String): String = when {
            // The order of checks decides: a log with app-server markers counts as
            // codex_app_server even if it also contains "codex exec".
            logText.contains("thread.app_server_starting") || logText.contains("[app-server]") -> "codex_app_server"
            logText.contains("\"sessionID\"") || logText.contains("opencode run") -> "opencode_agent"
            logText.contains("\"type\":\"thread.started\"") || logText.contains("codex exec") -> "codex_exec"
            else -> "shell"
        }

        /** Writes to a temporary file next to [file], then renames it over [file]. */
        @JvmStatic
        fun writeJsonAtomically(file: File, json: JSONObject) {
            file.parentFile?.mkdirs()
            // The temporary name includes the thread id, so writers on different threads never
            // share a temporary file.
            val temp = File(file.parentFile, file.name + ".tmp-" + Thread.currentThread().id)
            temp.writeText(json.toString(), Charsets.UTF_8)
            // If the rename fails, the target is deleted and the rename retried once; a second
            // failure throws.
            if (!temp.renameTo(file)) {
                file.delete()
                check(temp.renameTo(file)) { "cannot write ${file.path}" }
            }
        }

        private fun readBlock(input: InputStream, block: ByteArray): Boolean {
            // Fills the whole block. End of stream, even partway through, returns false and ends
            // unpacking.
            var read = 0
            while (read < block.size) {
                val n = input.read(block, read, block.size - read)
                if (n < 0) return false
                read += n
            }
            return true
        }

        private fun readData(input: InputStream, size: Long): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            copyData(input, out, size)
            return out.toByteArray()
        }

        /** Copies an entry's data and skips its padding to the next 512-byte block. */
        private fun copyData(input: InputStream, out: java.io.OutputStream, size: Long) {
            val buffer = ByteArray(8192)
            var left = size
            while (left > 0) {
                // Never reads past the entry, so the next header stays aligned.
                val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                check(n >= 0) { "truncated archive" }
                out.write(buffer, 0, n)
                left -= n
            }
            // Padding up to the next 512-byte boundary: size 1000 leaves 488 bytes in its last
            // block, so 24 are skipped; size 1024 skips none.
            var pad = (512 - size % 512) % 512
            while (pad > 0) {
                // skip may return 0 before the end of stream, so a single byte is read instead to
                // tell that apart from a truncated archive.
                val skipped = input.skip(pad)
                if (skipped <= 0) {
                    check(input.read() >= 0) { "truncated archive" }
                    pad--
                } else {
                    pad -= skipped
                }
            }
        }

        private fun text(header: ByteArray, offset: Int, length: Int): String {
            var end = offset
            // The field ends at its first NUL or at its full length.
            while (end < offset + length && header[end].toInt() != 0) end++
            return String(header, offset, end - offset, StandardCharsets.UTF_8)
        }

        /**
         * An empty field reads as 0: "0000644 " gives 420.
         */
        private fun octal(header: ByteArray, offset: Int, length: Int): Long =
            text(header, offset, length).trim().ifEmpty { "0" }.toLong(8)

        /**
         * Ends a process started through createProotBuilder. proot ignores SIGTERM and leaves its tracees running
         * when it is killed, so proot is stopped first (its tracees then cannot fork), then its descendants and
         * proot itself are killed.
         */
        @JvmStatic
        fun killTree(process: Process) {
            // A pid of -1 or a process that has already exited skips straight to destroyForcibly.
            val pid = processId(process)
            if (pid > 0 && process.isAlive) {
                // proot is stopped first, then a 50 ms pause before its children are listed.
                signal("-STOP", listOf(pid))
                Thread.sleep(50)
                val parents = HashMap<Int, MutableList<Int>>()
                File("/proc").listFiles()?.forEach { dir ->
                    val child = dir.name.toIntOrNull() ?: return@forEach
                    val stat = runCatching { File(dir, "stat").readText() }.getOrNull() ?: return@forEach
                    val ppid = stat.substringAfterLast(')').trim().split(' ').getOrNull(1)?.toIntOrNull() ?: return@forEach
                    parents.getOrPut(ppid) { mutableListOf() }.add(child)
                }
                val tree = mutableListOf<Int>()
                val queue = ArrayDeque(listOf(pid))
                // Breadth-first walk that collects every descendant, not just the direct children.
                while (queue.isNotEmpty()) parents[queue.removeFirst()]?.let { tree += it; queue += it }
                // One SIGKILL goes to all descendants and to proot itself.
                signal("-9", tree + pid)
            }
            // Always runs, so the Process object ends even when the pid was unknown.
            process.destroyForcibly()
        }

        private fun signal(signal: String, pids: List<Int>) {
            // Errors from running kill are ignored.
            runCatching { Runtime.getRuntime().exec((listOf("kill", signal) + pids.map { it.toString() }).toTypedArray()).waitFor() }
        }

        private fun processId(process: Process): Int = try {
            process.pid().toInt()
        } catch (e: Throwable) {
            // Falls back to the private "pid" field, and to -1 when that fails.
            runCatching { process.javaClass.getDeclaredField("pid").also { it.isAccessible = true }.getInt(process) }.getOrDefault(-1)
        }

        /** Rootfs architecture name of this device (as in the repository's archive names). */
        @JvmStatic
        fun runtimeArch(): String = when (val arch = System.getProperty("os.arch").orEmpty()) {
            "amd64", "x86_64" -> "x86_64"
            "aarch64", "arm64" -> "aarch64"
            "i386", "i686", "x86" -> "x86"
            else -> if (arch.startsWith("arm")) "armv7" else arch
        }

        /**
         * A missing version file gives "".
         */
        private fun readVersionFile(root: File, name: String): String =
            File(root, "opt/garsatix/versions/$name").let { if (it.isFile) it.readText().trim() else "" }

        private fun versionToken(text: String): String =
            Regex("\\d+(\\.\\d+)+[\\w.+-]*").find(text)?.value.orEmpty()

        /**
         * Any difference between two non-blank versions counts, whichever one is higher.
         */
        private fun newer(latest: String, installed: String) =
            latest.isNotBlank() && installed.isNotBlank() && latest != installed
    }
}
