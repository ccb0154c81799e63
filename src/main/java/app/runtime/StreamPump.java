package app.runtime;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * One direction of a LocalProxy tunnel. Id 2 copies the client input to the remote socket, id 3
 * copies the remote socket to the client output. The latch is counted down when the copy ends.
 */
public final class StreamPump implements Runnable {
    public final LocalProxy proxy;
    public final CountDownLatch latch;
    public final Socket remote;
    public final Object stream;
    public final int id;

    public StreamPump(LocalProxy proxy, CountDownLatch latch, Socket remote, Object stream, int id) {
        this.proxy = proxy;
        this.latch = latch;
        this.remote = remote;
        this.stream = stream;
        this.id = id;
    }

    @Override
    public void run() {
        try {
            if (this.id == 2) {
                LocalProxy.pipe((InputStream) this.stream, this.remote.getOutputStream());
            } else {
                LocalProxy.pipe(this.remote.getInputStream(), (OutputStream) this.stream);
            }
        } catch (Throwable ignored) {
        } finally {
            this.latch.countDown();
        }
    }
}
