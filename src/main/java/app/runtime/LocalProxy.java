/*
 * Runs an HTTP proxy on a loopback port. getListeningPort binds the ServerSocket on first use and
 * queues a ServerLoop task for it on the shared executor, while handleClient serves one client
 * socket. CONNECT requests get a 200 reply and a raw tunnel; other methods are forwarded after the
 * request line is rewritten and Proxy-Connection headers are dropped. connectSocket dials the
 * target across the device's networks, and relay runs two StreamPump tasks on the same executor
 * and waits for them on a latch.
 */
package app.runtime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class LocalProxy {
    /**
     * Reply bytes for the client: the first is sent once a CONNECT target is reached, the second
     * when the request line is short or no host is found.
     */
    public static final byte[] connectionEstablishedResponse = "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(Charsets.UTF_8);
    public static final byte[] badRequestResponse = "HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(Charsets.UTF_8);
    public final Context context;
    /**
     * Guards lazy binding in getListeningPort. serverSocket is volatile so the unlocked fast path
     * sees a socket published under this lock.
     */
    public final Object lock = new Object();
    public volatile ServerSocket serverSocket;
    /**
     * Cached pool shared by the ServerLoop task and every relay's two pumps; it creates threads on
     * demand, so tasks do not queue behind one another.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    public LocalProxy(Context context) {
        this.context = context;
    }

    /**
     * Copies until end of stream and flushes after every chunk, so tunnelled data is not held
     * back. The output is closed afterwards even when reading or writing fails, and failures are
     * reported to ResultKt.createFailure instead of being thrown.
     */
    public static void pipe(InputStream inputStream, OutputStream outputStream) {
        try {
            byte[] buffer = new byte[8192];
            while (true) {
                int read = inputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
                outputStream.flush();
            }
        } catch (Throwable error) {
            ResultKt.createFailure(error);
        }
        try {
            outputStream.close();
        } catch (Throwable closeError) {
            ResultKt.createFailure(closeError);
        }
    }

    /**
     * Falls back to defaultPort when no numeric port is present. For example, "[::1]:8080" gives
     * ("::1", 8080), "[fe80::1]" gives ("fe80::1", default), "example.com:8443" gives port 8443,
     * "example.com:x" gives the default port, and "::1" or ":80" are returned whole with the
     * default.
     */
    public static Pair<String, Integer> parseHostAndPort(String entry, int defaultPort) {
        // Bracketed IPv6 literal with an optional port
        MatchResult bracketed = new Regex("^\\[([^]]+)](?::(\\d+))?$").matchEntire(entry);
        if (bracketed != null) {
            String host = bracketed.getGroupValues().get(1);
            String portText = CollectionsKt.getOrNull(bracketed.getGroupValues(), 2);
            if (portText != null) {
                Integer parsedPort = StringsKt.toIntOrNull(portText);
                if (parsedPort != null) {
                    defaultPort = parsedPort;
                }
            }
            return new Pair<>(host, defaultPort);
        }
        // Exactly one colon means host:port; more colons mean a bare IPv6 address
        int colon = entry.lastIndexOf(':');
        if (colon > 0 && entry.indexOf(':') == colon) {
            String host = entry.substring(0, colon);
            String portText = entry.substring(colon + 1);
            Integer parsedPort = StringsKt.toIntOrNull(portText);
            Integer port = parsedPort != null ? parsedPort.intValue() : defaultPort;
            return new Pair<>(host, port);
        }
        return new Pair<>(entry, defaultPort);
    }

    /**
     * Double-checked lazy start: the unlocked read returns an open socket's port cheaply, and the
     * check is repeated under the lock so two callers cannot bind two sockets. A closed socket
     * counts as absent, so the next call binds a fresh one on a new port.
     */
    public final int getListeningPort() throws IOException {
        ServerSocket serverSocket = this.serverSocket;
        if (serverSocket != null) {
            if (serverSocket.isClosed()) {
                serverSocket = null;
            }
            if (serverSocket != null) {
                return serverSocket.getLocalPort();
            }
        }
        synchronized (this.lock) {
            ServerSocket existing = this.serverSocket;
            if (existing != null) {
                if (existing.isClosed()) {
                    existing = null;
                }
                if (existing != null) {
                    return existing.getLocalPort();
                }
            }
            ServerSocket bound = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            this.serverSocket = bound;
            this.executor.execute(new ServerLoop(6, bound, this));
            return bound.getLocalPort();
        }
    }

    public final void handleClient(Socket client) throws IOException, InterruptedException {
        try {
            // A 60-second read timeout means a stalled client raises an exception, which closes
            // the client through the outer catch.
            client.setSoTimeout(60000);
            BufferedInputStream clientIn = new BufferedInputStream(client.getInputStream());
            OutputStream clientOut = client.getOutputStream();
            ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
            // Read the request head up to the blank line that ends it
            int thirdLast = -1;
            int secondLast = -1;
            int last = -1;
            // Reads one byte at a time up to 64 KiB and stops after the CR LF CR LF that ends the
            // head, or at end of stream. The last three bytes are tracked so no look-back into the
            // buffer is needed. Any body or tunnel bytes after the head may already sit in
            // clientIn's buffer, which is why clientIn itself, not the socket stream, is passed to
            // relay.
            while (headerBuffer.size() < 65536) {
                int read = clientIn.read();
                if (read < 0) {
                    break;
                }
                headerBuffer.write(read);
                if (thirdLast == 13 && secondLast == 10 && last == 13 && read == 10) {
                    break;
                }
                thirdLast = secondLast;
                secondLast = last;
                last = read;
            }
            byte[] head = headerBuffer.toByteArray();
            // The closing CR LF CR LF leaves empty strings at the end of the split; they are
            // filtered out before headers are forwarded.
            List<String> headerLines = StringsKt.split(new String(head, Charsets.UTF_8), new String[]{"\r\n"}, false, 0);
            String firstLine = CollectionsKt.firstOrNull(headerLines);
            String requestLine;
            if (firstLine != null) {
                requestLine = StringsKt.trim(firstLine).toString();
            } else {
                requestLine = null;
            }
            if (requestLine == null) {
                requestLine = "";
            }
            // Split "METHOD TARGET VERSION" into at most three parts
            Pattern pattern = Pattern.compile("\\s+");
            StringsKt.requireNonNegativeLimit(3);
            Matcher matcher = pattern.matcher(requestLine);
            List<String> parts;
            // Works like a regex split with limit 3: after two separators the rest of the line,
            // spaces included, becomes the third part. For example, "GET /a b HTTP/1.1" yields
            // "GET", "/a" and "b HTTP/1.1".
            if (matcher.find()) {
                ArrayList<String> tokens = new ArrayList<>(3);
                parts = tokens;
                int start = 0;
                do {
                    tokens.add(requestLine.subSequence(start, matcher.start()).toString());
                    start = matcher.end();
                } while (tokens.size() != 2 && matcher.find());
                tokens.add(requestLine.subSequence(start, requestLine.length()).toString());
            } else {
                parts = CollectionsKt.listOf(requestLine);
            }
            if (parts.size() < 3) {
                clientOut.write(badRequestResponse);
            } else if (parts.get(0).toUpperCase(Locale.US).equals("CONNECT")) {
                // CONNECT targets default to port 443. If connecting throws, no 200 is written and
                // the outer catch closes the client.
                Pair<String, Integer> entry = parseHostAndPort(parts.get(1), 443);
                Socket remote = connectSocket(entry.getFirst(), entry.getSecond());
                try {
                    clientOut.write(connectionEstablishedResponse);
                    relay(clientIn, clientOut, remote);
                } catch (Throwable error) {
                    // closeFinally closes remote, attaching any close error as suppressed, and the
                    // original error is then rethrown to the outer handler.
                    CloseableKt.closeFinally(remote, error);
                    throw error;
                }
                remote.close();
            } else {
                URI uri;
                try {
                    uri = new URI(parts.get(1));
                } catch (Throwable parseError) {
                    uri = null;
                }
                int port = 80;
                String host;
                // Origin-form targets such as "/index.html" parse with a null host, so the first
                // header starting with "Host:" (in any case) supplies the host part. An
                // unparseable target also lands here and is later forwarded unchanged.
                if (uri == null || (host = uri.getHost()) == null) {
                    String hostHeader = null;
                    for (String line : headerLines) {
                        if (StringsKt.startsWith(line, "Host:", true)) {
                            hostHeader = line;
                            break;
                        }
                    }
                    if (hostHeader != null) {
                        String hostValue = StringsKt.trim(StringsKt.substringAfter(hostHeader, ':', hostHeader)).toString();
                        host = parseHostAndPort(hostValue, 80).getFirst();
                    } else {
                        host = null;
                    }
                }
                // getPort is -1 when the target has no explicit port, which leaves 80.
                if ((uri != null ? uri.getPort() : -1) > 0) {
                    port = uri.getPort();
                }
                if (host == null || StringsKt.isBlank(host)) {
                    clientOut.write(badRequestResponse);
                } else {
                    Socket remote = connectSocket(host, port);
                    try {
                        // Absolute-form targets are rewritten to origin-form
                        String path;
                        if (uri == null) {
                            path = parts.get(1);
                        } else {
                            String rawQuery = uri.getRawQuery();
                            if (rawQuery == null || StringsKt.isBlank(rawQuery)) {
                                path = uri.getRawPath();
                                if (StringsKt.isBlank(path)) {
                                    path = "/";
                                }
                            } else {
                                String rawPath = uri.getRawPath();
                                String basePath = !StringsKt.isBlank(rawPath) ? rawPath : "/";
                                path = basePath + "?" + uri.getRawQuery();
                            }
                        }
                        OutputStream remoteOut = remote.getOutputStream();
                        String forwardedLine = parts.get(0) + " " + path + " " + parts.get(2) + "\r\n";
                        remoteOut.write(forwardedLine.getBytes(Charsets.UTF_8));
                        // Header lines after the request line are copied in order, except blank
                        // ones and Proxy-Connection (matched case-insensitively). Host and all
                        // other headers pass unchanged, and a blank line then ends the head before
                        // relaying.
                        Iterable<String> remaining = CollectionsKt.drop(headerLines, 1);
                        ArrayList<String> nonBlank = new ArrayList<>();
                        for (String line : remaining) {
                            if (!StringsKt.isBlank(line)) {
                                nonBlank.add(line);
                            }
                        }
                        ArrayList<String> forwarded = new ArrayList<>();
                        for (String header : nonBlank) {
                            if (!StringsKt.startsWith(header, "Proxy-Connection:", true)) {
                                forwarded.add(header);
                            }
                        }
                        for (String header : forwarded) {
                            remoteOut.write((header + "\r\n").getBytes(Charsets.UTF_8));
                        }
                        remoteOut.write("\r\n".getBytes(Charsets.UTF_8));
                        relay(clientIn, clientOut, remote);
                    } catch (Throwable error) {
                        CloseableKt.closeFinally(remote, error);
                        throw error;
                    }
                    remote.close();
                }
            }
        } catch (Throwable error) {
            CloseableKt.closeFinally(client, error);
            throw error;
        }
        client.close();
    }

    /**
     * Tries each candidate network and each address resolved on it, and returns the first socket
     * that connects within 15 seconds, with a 60-second read timeout. If all attempts fail, it
     * throws the last recorded error, or IllegalStateException "No route to host:port" when none
     * was recorded.
     */
    public final Socket connectSocket(String host, int port) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        List<Network> candidates;
        if (connectivityManager == null) {
            candidates = CollectionsKt.listOf((Network) null);
        } else {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            ArrayList<Network> usable = new ArrayList<>();
            for (Network network : allNetworks) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                // Only networks reporting both internet access and validation qualify here; the
                // active network is added below without this check.
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    usable.add(network);
                }
            }
            // Active network first, then the other usable ones, then the default route (null)
            ArrayList<Network> ordered = new ArrayList<>();
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                ordered.add(activeNetwork);
            }
            ArrayList<Network> others = new ArrayList<>();
            for (Network network : usable) {
                if (!Intrinsics.areEqual(network, connectivityManager.getActiveNetwork())) {
                    others.add(network);
                }
            }
            ordered.addAll(others);
            ordered.add(null);
            // Reversing makes the loop try null (the process default) first and the active network
            // last; for example, [active, wifi, null] is tried as null, wifi, active.
            candidates = CollectionsKt.reversed(ordered);
        }
        Exception lastError = null;
        for (Network candidate : candidates) {
            List inetAddresses;
            try {
                InetAddress[] addresses;
                // A lookup failure is recorded only if it is an Exception. An empty result falls
                // back to a single InetAddress.getByName lookup, and the candidate is skipped if
                // that also fails.
                if (candidate != null && (addresses = candidate.getAllByName(host)) != null) {
                    inetAddresses = ArraysKt.toList(addresses);
                } else {
                    inetAddresses = ArraysKt.toList(InetAddress.getAllByName(host));
                }
            } catch (Throwable addressError) {
                lastError = addressError instanceof Exception ? (Exception) addressError : null;
                inetAddresses = EmptyList.INSTANCE;
            }
            if (inetAddresses.isEmpty()) {
                List fallback;
                try {
                    fallback = CollectionsKt.listOf(InetAddress.getByName(host));
                } catch (Throwable lookupError) {
                    fallback = EmptyList.INSTANCE;
                }
                inetAddresses = fallback;
            }
            for (InetAddress address : (List<InetAddress>) inetAddresses) {
                Socket socket;
                try {
                    SocketFactory factory;
                    Socket created;
                    // Sockets from a Network's factory are bound to that network. With no network,
                    // no factory, or a creation failure, a plain socket on the default route is
                    // used.
                    if (candidate == null || (factory = candidate.getSocketFactory()) == null
                            || (created = factory.createSocket()) == null) {
                        created = new Socket();
                    }
                    socket = created;
                } catch (Throwable socketError) {
                    socket = new Socket();
                }
                try {
                    socket.connect(new InetSocketAddress(address, port), 15000);
                    socket.setSoTimeout(60000);
                    return socket;
                } catch (Exception connectError) {
                    // The failed socket is closed, with close errors swallowed, and the next
                    // address or network is tried.
                    lastError = connectError;
                    try {
                        socket.close();
                    } catch (Throwable closeError) {
                        ResultKt.createFailure(closeError);
                    }
                }
            }
        }
        throw sneakyThrow(lastError == null ? new IllegalStateException("No route to " + host + ":" + port) : lastError);
    }

    /**
     * Both StreamPump tasks share remote and the latch; one gets clientIn, the other clientOut.
     * The call blocks until the latch reaches zero or 1,200,000 ms (20 minutes) pass, and then the
     * caller closes both sockets either way.
     */
    public final void relay(BufferedInputStream clientIn, OutputStream clientOut, Socket remote) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(2);
        StreamPump upstream = new StreamPump(this, latch, remote, clientIn, 2);
        this.executor.execute(upstream);
        this.executor.execute(new StreamPump(this, latch, remote, clientOut, 3));
        latch.await(1200000L, TimeUnit.MILLISECONDS);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception, checked or not, is thrown as is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)" so the
        // compiler sees the path end.
        throw (T) thrown;
    }
}
