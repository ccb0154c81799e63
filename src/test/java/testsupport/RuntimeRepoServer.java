/*
 * Serves the runtime repository files in stubs/runtime-repo/www over local HTTP once per JVM,
 * rebuilding them first when needed, and publishes the address through system properties. start()
 * is synchronized and caches the base URL, so later calls only set the properties again.
 */
package testsupport;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves the runtime repository stand-in (stubs/runtime-repo/www, built by stubs/runtime-repo/build.sh when missing or older
 * than the stand-in sources)
 * with `busybox httpd` on a free port, once per test JVM, and points the app at it and at Debian's proot.
 */
public final class RuntimeRepoServer {
    private static String base;

    private RuntimeRepoServer() {
    }

    public static synchronized String start() {
        if (base == null) {
            try {
                File repo = new File("stubs/runtime-repo").getAbsoluteFile();
                File www = new File(repo, "www");
                File built = new File(www, ".built");
                // Rebuilds when the .built marker is missing or any file outside www is newer than
                // it.
                if (!built.isFile() || newerThan(repo, built.lastModified())) {
                    run(new ProcessBuilder("sh", new File(repo, "build.sh").getPath()).inheritIO());
                }
                int port;
                // Port 0 asks the OS for a free port; the socket is closed again so httpd can bind
                // it.
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                }
                Process server = new ProcessBuilder("busybox", "httpd", "-f", "-p", "127.0.0.1:" + port, "-h", www.getPath())
                        .inheritIO().start();
                // httpd runs in the foreground (-f) as a child process, so this hook ends it when
                // the test JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                // Tries to connect up to 100 times, 50 ms apart (about 5 seconds); the loop ends
                // either way and base is set.
                for (int i = 0; i < 100; i++) {
                    try (Socket probe = new Socket("127.0.0.1", port)) {
                        break;
                    } catch (Exception e) {
                        Thread.sleep(50);
                    }
                }
                base = "http://127.0.0.1:" + port;
            } catch (Exception e) {
                throw new AssertionError("runtime repository stand-in did not start", e);
            }
        }
        // Set on every call so a test that changed it gets the server back; a proot path already
        // set is kept.
        System.setProperty("garsatix.runtime.repo", base);
        if (System.getProperty("garsatix.proot") == null) {
            System.setProperty("garsatix.proot", "/usr/bin/proot");
        }
        return base;
    }

    /** A stand-in source (not www/) changed after the last build. */
    private static boolean newerThan(File dir, long built) {
        for (File file : dir.listFiles()) {
            // Recurses into subdirectories and skips any entry named www at every level.
            if (!file.getName().equals("www") && (file.lastModified() > built || file.isDirectory() && newerThan(file, built))) {
                return true;
            }
        }
        return false;
    }

    private static void run(ProcessBuilder builder) throws Exception {
        if (builder.start().waitFor() != 0) {
            throw new AssertionError("failed: " + builder.command());
        }
    }
}
