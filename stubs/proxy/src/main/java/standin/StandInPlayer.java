/*
 * A player object whose name, UUID, connected state and disconnects all go through its login's
 * InitialHandler, so a kick sent here reaches the proxy's disconnect callback.
 */
package standin;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.ServerLink;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;
import net.md_5.bungee.connection.InitialHandler;

/**
 * Stand-in for a player on the proxy: it keeps the very InitialHandler of its login, prints what
 * it is sent prefixed with its name, holds the permissions granted by `perm` and knows the server
 * it was routed to. Members that nothing calls throw.
 */
public class StandInPlayer implements ProxiedPlayer {
    private final StandInProxy proxy;
    private final InitialHandler connection;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile ServerInfo serverInfo;

    StandInPlayer(StandInProxy proxy, InitialHandler connection) {
        this.proxy = proxy;
        this.connection = connection;
    }

    void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    @Override public String getName() { return connection.getName(); }
    /**
     * The display name is fixed to the name; BungeeCord's player keeps its own display name, which
     * setDisplayName changes, but here that setter throws.
     */
    @Override public String getDisplayName() { return getName(); }
    @Override public UUID getUniqueId() { return connection.getUniqueId(); }
    @Override public String getUUID() { return connection.getUUID(); }
    @Override public PendingConnection getPendingConnection() { return connection; }
    @Override public boolean isConnected() { return connection.isConnected(); }
    /**
     * Prints to the proxy's output instead of sending a chat message to the client as BungeeCord
     * does; a String is printed as given, colour codes included.
     */
    @Override public void sendMessage(String text) { proxy.print(getName() + "> " + text); }
    @Override public void sendMessages(String... lines) { for (String line : lines) sendMessage(line); }
    @Override public void sendMessage(BaseComponent... components) { sendMessage(BaseComponent.toPlainText(components)); }
    @Override public void sendMessage(BaseComponent component) { sendMessage(component.toPlainText()); }
    /**
     * Only looks in the set filled by setPermission; BungeeCord also fires a PermissionCheckEvent
     * whose handlers can change the answer, and plug-ins here never receive that event.
     */
    @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
    @Override public Collection<String> getPermissions() { return permissions; }
    @Override public void disconnect(String reason) { connection.disconnect(reason); }
    @Override public void disconnect(BaseComponent... reason) { connection.disconnect(reason); }
    @Override public void disconnect(BaseComponent reason) { connection.disconnect(reason); }

    @Override
    public void setPermission(String permission, boolean value) {
        if (value) permissions.add(permission);
        else permissions.remove(permission);
    }

    @Override
    public Server getServer() {
        // Builds a new wrapper on each call, while BungeeCord returns its single current server
        // connection, so two calls here give objects that are not the same instance.
        return serverInfo == null ? null : new ConnectedServer(serverInfo);
    }

    @Override
    public String toString() {
        return "StandInPlayer(" + getName() + ")";
    }

    /** The player's link to its backend server; only its ServerInfo is known here. */
    private static final class ConnectedServer implements Server {
        private final ServerInfo info;

        ConnectedServer(ServerInfo info) {
            this.info = info;
        }

        @Override public ServerInfo getInfo() { return info; }
        @Override public void sendData(String channel, byte[] data) { throw new UnsupportedOperationException(); }
        @Override public InetSocketAddress getAddress() { throw new UnsupportedOperationException(); }
        @Override public SocketAddress getSocketAddress() { throw new UnsupportedOperationException(); }
        @Override public void disconnect(String reason) { throw new UnsupportedOperationException(); }
        @Override public void disconnect(BaseComponent... reason) { throw new UnsupportedOperationException(); }
        @Override public void disconnect(BaseComponent reason) { throw new UnsupportedOperationException(); }
        @Override public boolean isConnected() { throw new UnsupportedOperationException(); }
        @Override public Connection.Unsafe unsafe() { throw new UnsupportedOperationException(); }
    }

    @Override public void setDisplayName(String name) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(ChatMessageType position, BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(ChatMessageType position, BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(UUID sender, BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(UUID sender, BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo target) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo target, ServerConnectEvent.Reason reason) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerConnectRequest request) { throw new UnsupportedOperationException(); }
    @Override public int getPing() { throw new UnsupportedOperationException(); }
    @Override public void sendData(String channel, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public void chat(String message) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getReconnectServer() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectServer(ServerInfo server) { throw new UnsupportedOperationException(); }
    @Override public Locale getLocale() { throw new UnsupportedOperationException(); }
    @Override public byte getViewDistance() { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer.ChatMode getChatMode() { throw new UnsupportedOperationException(); }
    @Override public boolean hasChatColors() { throw new UnsupportedOperationException(); }
    @Override public SkinConfiguration getSkinParts() { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer.MainHand getMainHand() { throw new UnsupportedOperationException(); }
    @Override public void setTabHeader(BaseComponent header, BaseComponent footer) { throw new UnsupportedOperationException(); }
    @Override public void setTabHeader(BaseComponent[] header, BaseComponent[] footer) { throw new UnsupportedOperationException(); }
    @Override public void resetTabHeader() { throw new UnsupportedOperationException(); }
    @Override public void sendTitle(Title title) { throw new UnsupportedOperationException(); }
    @Override public boolean isForgeUser() { throw new UnsupportedOperationException(); }
    @Override public Map<String, String> getModList() { throw new UnsupportedOperationException(); }
    @Override public Scoreboard getScoreboard() { throw new UnsupportedOperationException(); }
    @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { throw new UnsupportedOperationException(); }
    @Override public void storeCookie(String cookie, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public void transfer(String host, int port) { throw new UnsupportedOperationException(); }
    @Override public String getClientBrand() { throw new UnsupportedOperationException(); }
    @Override public void clearDialog() { throw new UnsupportedOperationException(); }
    @Override public void showDialog(Dialog dialog) { throw new UnsupportedOperationException(); }
    @Override public void sendServerLinks(List<ServerLink> links) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getGroups() { throw new UnsupportedOperationException(); }
    @Override public void addGroups(String... groups) { throw new UnsupportedOperationException(); }
    @Override public void removeGroups(String... groups) { throw new UnsupportedOperationException(); }
    @Override public InetSocketAddress getAddress() { throw new UnsupportedOperationException(); }
    @Override public SocketAddress getSocketAddress() { throw new UnsupportedOperationException(); }
    @Override public Connection.Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
