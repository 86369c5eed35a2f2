package net.md_5.bungee.connection;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.PendingConnection;

/**
 * Stand-in for the proxy's connection class: one joining player's name, UUID and online mode.
 * The UUID sits in a private field named uniqueId, as plug-ins that rewrite it expect. A
 * disconnect hands its plain text to the proxy; members that nothing calls throw.
 */
public class InitialHandler implements PendingConnection {
    private final String name;
    private final Consumer<String> onDisconnect;
    private UUID uniqueId;
    private boolean onlineMode;
    private boolean connected = true;

    public InitialHandler(String name, Consumer<String> onDisconnect) {
        this.name = name;
        this.onDisconnect = onDisconnect;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uniqueId; }
    @Override public void setUniqueId(UUID uuid) { this.uniqueId = uuid; }
    @Override public String getUUID() { return uniqueId == null ? null : uniqueId.toString().replace("-", ""); }
    @Override public boolean isOnlineMode() { return onlineMode; }
    @Override public void setOnlineMode(boolean onlineMode) { this.onlineMode = onlineMode; }
    @Override public boolean isConnected() { return connected; }

    @Override
    public void disconnect(String reason) {
        disconnect(TextComponent.fromLegacyText(reason));
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        // Only the first disconnect counts, as a closed connection can't be closed again.
        if (close()) onDisconnect.accept(BaseComponent.toPlainText(reason));
    }

    /** Closes the connection without a reason, as when the player leaves; false if already closed. */
    public synchronized boolean close() {
        boolean wasConnected = connected;
        connected = false;
        return wasConnected;
    }

    @Override
    public void disconnect(BaseComponent reason) {
        disconnect(new BaseComponent[]{reason});
    }

    @Override
    public String toString() {
        return "InitialHandler(" + name + ")";
    }

    @Override public int getVersion() { throw new UnsupportedOperationException(); }
    @Override public InetSocketAddress getVirtualHost() { throw new UnsupportedOperationException(); }
    @Override public ListenerInfo getListener() { throw new UnsupportedOperationException(); }
    @Override public boolean isLegacy() { throw new UnsupportedOperationException(); }
    @Override public boolean isTransferred() { throw new UnsupportedOperationException(); }
    @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { throw new UnsupportedOperationException(); }
    @Override public CompletableFuture<byte[]> sendData(String channel, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public InetSocketAddress getAddress() { throw new UnsupportedOperationException(); }
    @Override public SocketAddress getSocketAddress() { throw new UnsupportedOperationException(); }
    @Override public Connection.Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
