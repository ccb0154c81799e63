package app.runtime;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * The LocalProxy listener tasks. Id 6 accepts clients on the ServerSocket until it is closed and
 * hands each one to the proxy's executor as an id 7 task; id 7 serves one client socket.
 */
public final class ServerLoop implements Runnable {
    public final int id;
    public final Object target;
    public final LocalProxy proxy;

    public ServerLoop(int id, Object target, LocalProxy proxy) {
        this.id = id;
        this.target = target;
        this.proxy = proxy;
    }

    @Override
    public void run() {
        if (this.id == 6) {
            ServerSocket serverSocket = (ServerSocket) this.target;
            while (!serverSocket.isClosed()) {
                Socket client;
                try {
                    client = serverSocket.accept();
                } catch (Throwable error) {
                    if (serverSocket.isClosed()) {
                        return;
                    }
                    continue;
                }
                this.proxy.executor.execute(new ServerLoop(7, client, this.proxy));
            }
            return;
        }
        try {
            // handleClient closes the client itself and rethrows afterwards.
            this.proxy.handleClient((Socket) this.target);
        } catch (Throwable ignored) {
        }
    }
}
