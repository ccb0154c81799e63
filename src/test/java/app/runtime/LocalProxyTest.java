/*
 * Tests LocalProxy's host parsing and its handling of client connections. Plain requests in
 * absolute form are forwarded to the origin in origin form. CONNECT answers 200 only after the
 * remote socket connects and then relays bytes, a failed CONNECT closes the client with no bytes,
 * and a malformed request line gets 400. Each case talks to the proxy over a real loopback socket,
 * with a local ServerSocket as the origin. The proxy's listener and executor are torn down after
 * every test.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalProxyTest {
    private final LocalProxy proxy = new LocalProxy(RuntimeEnvironment.getApplication());

    @After
    public void stopProxy() throws Exception {
        // Closing the listener and stopping the executor frees the port and worker threads before
        // the next test; the null check covers a listener that was never created.
        if (proxy.serverSocket != null) {
            proxy.serverSocket.close();
        }
        proxy.executor.shutdownNow();
    }

    @Test
    public void parseHostAndPortRules() {
        // Brackets delimit an IPv6 host; without a port the default passed in, 443 here, is used.
        assertHostPort("[::1]:8080", "::1", 8080);
        assertHostPort("[::1]", "::1", 443);
        assertHostPort("example.com:8080", "example.com", 8080);
        // A bare IPv6 address, with several colons, is kept whole with the default port.
        assertHostPort("::1", "::1", 443);
        // A non-numeric port keeps the host part and falls back to 443.
        assertHostPort("host:abc", "host", 443);
        // An empty host makes the whole entry the host, with the default port.
        assertHostPort(":80", ":80", 443);
        // A bracketed host with a bad port is kept whole, unlike host:abc.
        assertHostPort("[::1]:x", "[::1]:x", 443);
    }

    @Test
    public void plainGetIsSentInOriginFormWithoutProxyConnection() throws Exception {
        try (ServerSocket origin = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<String> head = CompletableFuture.supplyAsync(() -> {
                try (Socket s = origin.accept()) {
                    String received = readHead(s.getInputStream());
                    // The origin answers with HTTP/1.0 and then closes the socket, so readAll on
                    // the client reaches end of stream.
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.UTF_8));
                    return received;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            String hostPort = "127.0.0.1:" + origin.getLocalPort();
            String reply;
            try (Socket client = connectToProxy()) {
                // Absolute-form request line with a Proxy-Connection header, as clients send to a
                // proxy.
                client.getOutputStream().write(("GET http://" + hostPort + "/a/b?q=1 HTTP/1.1\r\nHost: " + hostPort
                        + "\r\nProxy-Connection: keep-alive\r\nAccept: */*\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                reply = readAll(client.getInputStream());
            }
            // The origin must see only the path and query, Host and Accept kept in order, and
            // Proxy-Connection removed.
            assertEquals("GET /a/b?q=1 HTTP/1.1\r\nHost: " + hostPort + "\r\nAccept: */*\r\n\r\n", head.get(10, TimeUnit.SECONDS));
            assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK"));
            assertTrue(reply, reply.endsWith("\r\n\r\nok"));
        }
    }

    @Test
    public void connectAnswersOnlyAfterTheRemoteConnectsAndThenTunnels() throws Exception {
        try (ServerSocket origin = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture.runAsync(() -> {
                try (Socket s = origin.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[5];
                    int n = 0;
                    // read may return fewer bytes than asked for, so the loop keeps reading until
                    // all five have arrived.
                    while (n < 5) {
                        n += in.read(buffer, n, 5 - n);
                    }
                    s.getOutputStream().write(("echo:" + new String(buffer, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            try (Socket client = connectToProxy()) {
                OutputStream out = client.getOutputStream();
                out.write(("CONNECT 127.0.0.1:" + origin.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // readHead stops at the blank line, leaving any tunneled bytes unread for the next
                // step.
                assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n", readHead(client.getInputStream()));
                out.write("hello".getBytes(StandardCharsets.UTF_8));
                // The origin's reply and close reach the client only through the tunnel.
                assertEquals("echo:hello", readAll(client.getInputStream()));
            }
        }
    }

    @Test
    public void connectToAClosedPortClosesTheClientWithoutAnAnswer() throws Exception {
        int closedPort;
        // Binding and then closing yields a loopback port with nothing listening, so a connect to
        // it is expected to be refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = probe.getLocalPort();
        }
        try (Socket client = connectToProxy()) {
            client.getOutputStream().write(("CONNECT 127.0.0.1:" + closedPort + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // An empty string means the proxy closed the connection without writing any status
            // line.
            assertEquals("", readAll(client.getInputStream()));
        }
    }

    @Test
    public void requestLineWithoutThreePartsGets400() throws Exception {
        try (Socket client = connectToProxy()) {
            // A single word instead of method, target and version.
            client.getOutputStream().write("GARBAGE\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            String reply = readAll(client.getInputStream());
            assertEquals("HTTP/1.1 400 Bad Request\r\n\r\n", reply);
            assertFalse(reply.contains("200"));
        }
    }

    private static void assertHostPort(String entry, String host, int port) {
        // A raw Pair is used because the Kotlin type arguments are erased; the port arrives boxed,
        // hence the Number cast.
        Pair parsed = LocalProxy.parseHostAndPort(entry, 443);
        assertEquals(entry, host, parsed.getFirst());
        assertEquals(entry, port, ((Number) parsed.getSecond()).intValue());
    }

    private Socket connectToProxy() throws Exception {
        Socket client = new Socket("127.0.0.1", proxy.getListeningPort());
        // The 10-second read timeout turns a stalled proxy into a SocketTimeoutException instead
        // of a hung test.
        client.setSoTimeout(10000);
        return client;
    }

    private static String readHead(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reading one byte at a time consumes nothing past the blank line; at end of stream,
        // whatever was read is returned.
        while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            head.write(b);
        }
        return head.toString("UTF-8");
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Reads until the peer closes; on client sockets the timeout from connectToProxy bounds
        // each wait.
        while ((n = in.read(buffer)) >= 0) {
            all.write(buffer, 0, n);
        }
        return all.toString("UTF-8");
    }
}
