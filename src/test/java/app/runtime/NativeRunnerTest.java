/*
 * Runs the Ubuntu, native-prefix and VM job kinds end to end through MainActivity and the channel.
 * A class-level hook builds the runtime repository with a shell script into a temp folder and
 * serves it with busybox httpd on a free local port. Before each activity is built, system
 * properties point the runner at that repository and at /usr/bin/proot. job() starts a runner job
 * and polls getRunnerJob until a terminal status or a 60 s deadline; assertJob then checks status,
 * exit code and a fragment of the output. The server process and its folder are shared by every
 * test and removed after the class.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.garsatix.mobile.MainActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.ChannelHarness;

/** J27 Ubuntu, J28 Garsatix Native, J29 VM kinds, through MainActivity and the channel. */
@RunWith(RobolectricTestRunner.class)
public class NativeRunnerTest {
    private static final String NATIVE = "garsatix/native_adapters";
    /**
     * The httpd process shared by every test in the class; it is destroyed after the class.
     */
    private static Process repo;
    private static String repoUrl;
    /**
     * The folder the build script fills and httpd serves; it is deleted after the class.
     */
    private static File www;
    private MainActivity activity;

    /** The stub runtime repository, built into a temp dir and served on a free port. */
    @BeforeClass
    public static void serveRepository() throws Exception {
        www = Files.createTempDirectory("native-www").toFile();
        // The build script writes into the folder named by WWW, and stderr is merged into stdout
        // so the assert can show all of it.
        ProcessBuilder build = new ProcessBuilder("sh", "stubs/runtime-repo/build.sh").redirectErrorStream(true);
        build.environment().put("WWW", www.getAbsolutePath());
        Process p = build.start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the script. A
        // nonzero exit fails with that output as the message.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        int port;
        // Binding port 0 makes the system choose a free port. The socket is closed at once so
        // httpd can bind the same port.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        repo = new ProcessBuilder("busybox", "httpd", "-f", "-p", "127.0.0.1:" + port, "-h", www.getAbsolutePath()).start();
        repoUrl = "http://127.0.0.1:" + port;
        // Gives httpd time to bind before the first test uses it.
        Thread.sleep(300);
    }

    @AfterClass
    public static void stopRepository() throws Exception {
        repo.destroy();
        new ProcessBuilder("rm", "-rf", www.getAbsolutePath()).start().waitFor();
    }

    @Before
    public void start() {
        // Set before the activity is built, so everything created from it sees this repository URL
        // and proot path.
        System.setProperty("garsatix.runtime.repo", repoUrl);
        System.setProperty("garsatix.proot", "/usr/bin/proot");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Pairs the varargs as key, value, as in the other runner tests; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private Map<String, Object> call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return ChannelHarness.call(activity, NATIVE, method, args).map();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> payload(Map<String, Object> reply) {
        return (Map<String, Object>) reply.get("payload");
    }

    /** Starts a job and follows it with getRunnerJob to its end. */
    private Map<String, Object> job(String kind, Object... more) {
        // kind is appended last, so it wins over any "kind" passed in more: job("x", "prompt",
        // "hi") sends [prompt, hi, kind, x].
        Object[] args = Arrays.copyOf(more, more.length + 2);
        args[more.length] = "kind";
        args[more.length + 1] = kind;
        String jobId = (String) payload(call("startRunnerJob", args)).get("jobId");
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            Map<String, Object> job = payload(call("getRunnerJob", "jobId", jobId));
            // Only succeeded, failed and cancelled end the loop; a missing status keeps polling
            // until the deadline.
            if (Arrays.asList("succeeded", "failed", "cancelled").contains(job.get("status"))) {
                return job;
            }
            // On timeout, the last snapshot is put in the failure message.
            assertTrue(kind + " did not end: " + job, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void assertJob(Map<String, Object> job, String status, String exitCode, String outputPart) {
        assertEquals(job.toString(), status, job.get("status"));
        assertEquals(job.toString(), exitCode, job.get("exitCode"));
        assertTrue(job.toString(), ((String) job.get("output")).contains(outputPart));
    }

    private Map<String, Object> install(String profile) {
        return payload(call("installLocalAlpineRunner", "profile", profile));
    }

    @Test
    public void ubuntuAndNativeInstallShowInStatusAndRemoveAlone() {
        // Installing profile "ubuntu" and then "garsatix-native" leaves both installed, with the
        // flags returned as strings.
        Map<String, Object> ubuntu = install("ubuntu");
        assertEquals(ubuntu.toString(), "true", ubuntu.get("ubuntuInstalled"));
        assertEquals("installed", ubuntu.get("ubuntuInstallState"));
        Map<String, Object> prefix = install("garsatix-native");
        assertEquals(prefix.toString(), "true", prefix.get("garsatixNativeBootstrapReady"));
        // The bootstrap version string starts with "busybox-".
        assertTrue(((String) prefix.get("garsatixNativeApkBootstrapVersion")).startsWith("busybox-"));

        // Even without a full check, the status reports the Ubuntu install and the prefix tools as
        // ready.
        Map<String, Object> status = payload(call("getLocalAlpineRunnerStatus", "fullCheck", false));
        assertEquals("true", status.get("ubuntuInstalled"));
        assertEquals("true", status.get("garsatixNativeInstallToolsInstalled"));
        assertEquals("true", status.get("garsatixNativePrepared"));

        // Removing ubuntu leaves the native bootstrap ready. Removing garsatix_native next clears
        // its shell flag and its prepared status.
        Map<String, Object> removed = call("removeRuntimeComponent", "component", "ubuntu");
        assertEquals("Ubuntu удалена. Alpine и проекты сохранены.", removed.get("message"));
        assertEquals("false", payload(removed).get("ubuntuInstalled"));
        assertEquals("true", payload(removed).get("garsatixNativeBootstrapReady"));
        removed = call("removeRuntimeComponent", "component", "garsatix_native");
        assertEquals("false", payload(removed).get("garsatixNativeShellInstalled"));
        assertEquals("false", payload(call("getLocalAlpineRunnerStatus", "fullCheck", false)).get("garsatixNativePrepared"));
    }

    @Test
    public void ubuntuJobsNeedUbuntuThenCodexThenRun() {
        // The order matters. Without Ubuntu, the app-server job fails with 127; with Ubuntu but no
        // agent runtime, it fails with 127 and a second message. bootstrap_codex_ubuntu then
        // installs the runtime, ubuntu_smoke shows the release and CODEX_HOME, the full check
        // passes, and the app-server job finally succeeds.
        install("base");
        assertJob(job("codex_app_server_ubuntu", "prompt", "hi"), "failed", "127", "Ubuntu еще не установлена.");
        install("ubuntu");
        assertJob(job("codex_app_server_ubuntu", "prompt", "hi"), "failed", "127", "Агентный runtime еще не установлен в Ubuntu.");
        assertJob(job("bootstrap_codex_ubuntu"), "succeeded", "0", "codex: codex-cli");
        Map<String, Object> smoke = job("ubuntu_smoke");
        assertJob(smoke, "succeeded", "0", "ubuntu: \"Ubuntu 24.04.1 LTS\"");
        assertTrue(((String) smoke.get("output")).contains("CODEX_HOME=/codex-home"));
        assertEquals("true", payload(call("getLocalAlpineRunnerStatus", "fullCheck", true)).get("ubuntuVersionCheckOk"));
        assertJob(job("codex_app_server_ubuntu", "prompt", "hi"), "succeeded", "0", "turn/completed");
    }

    @Test
    public void nativeCodexUpdateBootstrapsThePrefixThenInstallsIntoIt() {
        install("base");
        LocalRunner runner = new LocalRunner(activity);
        // Before the update the prefix is not the target; the update bootstraps the prefix first,
        // so afterwards it is.
        assertFalse(runner.isAndroidGarsatixTarget());
        Map<String, Object> updated = call("updateAgentRuntime", "component", "garsatix-native-codex");
        assertEquals(updated.toString(), "Codex updated in Garsatix Native from repo.runtime.example.", updated.get("message"));
        assertEquals("true", payload(updated).get("garsatixNativeBootstrapReady"));
        assertTrue(runner.isAndroidGarsatixTarget());
        // The installed binary must then run from the home folder through runShellCommand and exit
        // 0.
        CommandResult version = runner.runShellCommand(runner.getHomeDir().getAbsolutePath(), "codex --version", 30000L, null);
        assertEquals(version.output, 0, version.exitCode);
    }

    @Test
    public void nativeKindRunsInThePrefixShell() {
        install("base");
        install("garsatix-native");
        // The native kind runs in the prefix shell. Its output names bin/codex inside the prefix,
        // and its workspace lies under the home folder.
        Map<String, Object> job = job("garsatix_native_update_codex", "workspaceId", "native_ws");
        LocalRunner runner = new LocalRunner(activity);
        assertJob(job, "succeeded", "0", "-> " + new File(runner.getPrefixDir(), "bin/codex").getAbsolutePath());
        assertTrue(((String) job.get("workspacePath")).startsWith(runner.getHomeDir().getAbsolutePath()));
    }

    @Test
    public void vmKindsStopAtTheirOwnChecks() throws Exception {
        install("base");
        install("ubuntu");
        // Before a VM is prepared, the status kinds succeed and print this message, while the
        // start, smoke and preflight kinds for both runtimes fail with 64 and the same text.
        String notPrepared = "VM не подготовлена. Откройте «Среда» и нажмите «VM mini».";
        assertJob(job("docker_vm_status"), "succeeded", "0", notPrepared);
        assertJob(job("docker_vm_status_ubuntu"), "succeeded", "0", notPrepared);
        for (String kind : new String[]{"docker_vm_start", "docker_vm_start_ubuntu", "docker_vm_smoke", "docker_vm_smoke_ubuntu",
                "codex_vm_preflight", "codex_vm_preflight_ubuntu"}) {
            assertJob(job(kind), "failed", "64", notPrepared);
        }
        // The exec and app-server kinds fail with 64, each with its own text; the exec kind gives
        // a __VM_AGENT_ERROR marker.
        assertJob(job("codex_exec_vm", "prompt", "hi"), "failed", "64", "__VM_AGENT_ERROR=vm_not_prepared");
        assertJob(job("codex_app_server_vm", "prompt", "hi"), "failed", "64", "VM не готова для Codex app-server.");
        assertJob(job("codex_app_server_vm_ubuntu", "prompt", "hi"), "failed", "64", "VM в Ubuntu не готова для Codex app-server.");
        // The bootstrap kinds fail with 127 because the installed Alpine has no apk and the
        // installed Ubuntu has no apt-get.
        assertJob(job("bootstrap_docker_vm_minimal"), "failed", "127", "В Alpine нет apk: QEMU поставить нечем.");
        assertJob(job("bootstrap_docker_vm_minimal_ubuntu"), "failed", "127", "В Ubuntu нет apt-get: QEMU поставить нечем.");
        assertJob(job("bootstrap_full"), "failed", "127", "В Alpine нет apk");

        // A prepared VM: the start ends while run-docker-vm.sh keeps running, and the status sees it running.
        LocalRunner runner = new LocalRunner(activity);
        File vmScript = new File(runner.getDockerVmDir(), "run-docker-vm.sh");
        // mkdirs must create the folder, so it must not exist yet at this point. A version file
        // holding 4 plus an executable run-docker-vm.sh is what these checks accept as a prepared
        // VM.
        assertTrue(vmScript.getParentFile().mkdirs());
        Files.write(new File(runner.getDockerVmDir(), "garsatix-vm-version").toPath(), "4\n".getBytes());
        Files.write(vmScript.toPath(), "#!/bin/sh\nexec sleep 300\n".getBytes());
        assertTrue(vmScript.setExecutable(true));
        // The script sleeps 300 s, so the start job ends while it is still running, and the status
        // then reports running.
        assertJob(job("docker_vm_start"), "succeeded", "0", "VM запущена, pid");
        assertJob(job("docker_vm_status"), "succeeded", "0", "__VM_STATUS=running");
        // Stops the sleeping script so it does not outlive the test.
        runner.stopDockerVm();
    }

    /** A VM folder whose vm.pid names a live process: removal stops the process, then deletes the folder. */
    private Process fakeVm(File vmDir) throws Exception {
        // Accepts a folder that already exists as well as a new one.
        assertTrue(vmDir.mkdirs() || vmDir.isDirectory());
        Files.write(new File(vmDir, "garsatix-vm-version").toPath(), "4\n".getBytes());
        Process vm = new ProcessBuilder("sleep", "60").start();
        // The pid is written as plain decimal text, which is what removal reads to find the
        // process.
        Files.write(new File(vmDir, "vm.pid").toPath(), String.valueOf(vm.pid()).getBytes());
        return vm;
    }

    @Test
    public void removingDockerVmsStopsThemAndKeepsTheRuntimes() throws Exception {
        install("base");
        install("ubuntu");
        LocalRunner runner = new LocalRunner(activity);
        Process alpineVm = fakeVm(runner.getDockerVmDir());
        Process ubuntuVm = fakeVm(runner.getUbuntuDockerVmDir());
        // The live pid is enough for the status to report dockerVmRunning "true".
        assertEquals("true", payload(call("getLocalAlpineRunnerStatus")).get("dockerVmRunning"));

        // Removing docker_vm ends the Alpine VM process within 5 s and deletes its folder, while
        // the Ubuntu VM keeps running.
        Map<String, Object> removed = call("removeRuntimeComponent", "component", "docker_vm");
        assertEquals("Docker VM в Alpine удалена. Основная Alpine-среда сохранена.", removed.get("message"));
        assertTrue(alpineVm.waitFor(5, TimeUnit.SECONDS));
        assertFalse(runner.getDockerVmDir().exists());
        assertTrue(ubuntuVm.isAlive());

        // The same holds for the Ubuntu VM, and Ubuntu itself stays installed.
        removed = call("removeRuntimeComponent", "component", "docker_vm_ubuntu");
        assertEquals("Docker VM в Ubuntu удалена. Ubuntu-среда сохранена.", removed.get("message"));
        assertTrue(ubuntuVm.waitFor(5, TimeUnit.SECONDS));
        assertFalse(runner.getUbuntuDockerVmDir().exists());
        assertEquals("true", payload(removed).get("ubuntuInstalled"));
    }

    @Test
    public void kindsAndNamesFollowTheirRules() {
        LocalRunner runner = new LocalRunner(activity);
        // Only known kinds count as Ubuntu commands: "ubuntu_x" does not, and a VM kind without
        // the _ubuntu suffix does not either.
        assertTrue(LocalRunner.isUbuntuCommand("ubuntu_smoke") && LocalRunner.isUbuntuCommand("docker_vm_start_ubuntu"));
        assertFalse(LocalRunner.isUbuntuCommand("ubuntu_x") || LocalRunner.isUbuntuCommand("codex_exec_vm"));
        assertTrue(runner.isGarsatixAgent("garsatix_native_update_codex") && runner.isGarsatixAgent("opencode_agent_garsatix"));
        assertFalse(runner.isGarsatixAgent("codex_app_server") || runner.isGarsatixAgent("ubuntu_smoke"));
        // The name is cleaned and placed under /home/alpine/garsatix-work: " ../my proj/1 "
        // becomes my_proj_1.
        assertEquals("/home/alpine/garsatix-work/my_proj_1", LocalRunner.getAlpineWorkPath(" ../my proj/1 "));
        // A name with nothing usable left falls back to "workspace".
        assertEquals("workspace", LocalRunner.vmWorkspaceName("..."));

        Map<String, String> env = new HashMap<>();
        env.put("OPENAI_API_KEY", "k y");
        // Environment entries are passed as separate KEY=value argv elements to /usr/bin/env, so a
        // value with a space stays one element without shell quoting.
        List<String> argv = runner.buildUbuntuCommand("/ws", "echo hi", "/home/agent/Projects/p", env);
        // -r takes the Ubuntu rootfs, and -w takes the given project path as the working
        // directory.
        assertEquals(runner.getUbuntuRootfsDir().getAbsolutePath(), argv.get(argv.indexOf("-r") + 1));
        assertEquals(Arrays.asList("/usr/bin/env", "OPENAI_API_KEY=k y", "/bin/sh", "-lc", "echo hi"),
                argv.subList(argv.size() - 5, argv.size()));
        assertEquals("/home/agent/Projects/p", argv.get(argv.indexOf("-w") + 1));
        // Called with these arguments, ubuntuCommandArgv sets /work as the -w directory even
        // though a project path is passed.
        List<String> defaulted = LocalRunner.ubuntuCommandArgv(runner, "/ws", "true", "/home/agent/Projects/p", 12);
        assertEquals("/work", defaulted.get(defaulted.indexOf("-w") + 1));
    }
}
