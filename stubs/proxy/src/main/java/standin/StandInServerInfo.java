/*
 * Holds a backend's name and address. Ping blocks the caller for up to a second on a TCP connect
 * and reports an empty ServerPing, unlike BungeeCord, whose ping is asynchronous and reports the
 * server's status.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collection;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Stand-in for a backend server's entry in the proxy: a name and an address. A ping is a TCP
 * connect with a short timeout. Members that nothing calls throw.
 */
public class StandInServerInfo implements ServerInfo {
    private static final int PING_TIMEOUT_MILLIS = 1000;

    private final String name;
    private final InetSocketAddress address;

    StandInServerInfo(String name, InetSocketAddress address) {
        this.name = name;
        this.address = address;
    }

    @Override public String getName() { return name; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public SocketAddress getSocketAddress() { return address; }

    @Override
    public void ping(Callback<ServerPing> callback) {
        try (Socket socket = new Socket()) {
            socket.connect(address, PING_TIMEOUT_MILLIS);
        } catch (IOException e) {
            callback.done(null, e);
            return;
        }
        callback.done(new ServerPing(), null);
    }

    @Override
    public String toString() {
        return "StandInServerInfo(" + name + " " + address + ")";
    }

    @Override public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException(); }
    @Override public String getMotd() { throw new UnsupportedOperationException(); }
    @Override public boolean isRestricted() { throw new UnsupportedOperationException(); }
    @Override public String getPermission() { throw new UnsupportedOperationException(); }
    @Override public boolean canAccess(CommandSender sender) { throw new UnsupportedOperationException(); }
    @Override public void sendData(String channel, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public boolean sendData(String channel, byte[] data, boolean queue) { throw new UnsupportedOperationException(); }
}
