package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a backend Minecraft server: it accepts TCP connections on its port and closes
 * them, which is all that the proxy's ping asks of it.
 */
public class Backend {
    public static void main(String[] args) throws IOException {
        for (String port : args) open(Integer.parseInt(port));
        System.out.println("Backends listening on 127.0.0.1 ports " + String.join(", ", args));
    }

    public static ServerSocket open(int port) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    // Accepted and closed at once.
                } catch (IOException closed) {
                    // The socket was closed: the loop ends.
                }
            }
        }, "Backend-" + port);
        acceptor.start();
        return socket;
    }
}
