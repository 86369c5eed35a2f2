/*
 * Lets plug-ins run against a ProxyServer with no network: main feeds typed lines to handle, which
 * runs logins through join and routes commands to the PluginManager. All output, log records
 * included, goes through print under a lock on the stream.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.AsyncEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.connection.InitialHandler;

/**
 * Stand-in for the BungeeCord proxy: a console program that does the proxy's part for its
 * plug-ins and no more. It loads plugins/*.jar through the API's own PluginManager, takes its
 * servers from servers.txt ("name host:port" a line) and reads typed lines:
 * join NAME, quit NAME, as NAME COMMAND, tab NAME|console COMMAND, perm NAME NODE, end; any other
 * line is a console command. There is no network side: a join fires the events of a login in the
 * proxy's order and prints its outcome. Members that nothing calls throw.
 */
public class StandInProxy extends ProxyServer {
    /**
     * A lookup by name, not the session server's join check that BungeeCord makes for online-mode
     * logins, so a login counts as verified as soon as its name has a profile.
     */
    private static final String SESSION_URL = "https://api.mojang.com/users/profiles/minecraft/";

    private final File directory;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final CommandSender console = new Console();
    private PluginManager pluginManager;

    public StandInProxy(File directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String message = "[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    message += System.lineSeparator() + trace;
                }
                print(message);
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy(new File(args.length > 0 ? args[0] : "."), System.out);
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && proxy.handle(line)) { }
        proxy.end();
        System.exit(0);
    }

    /** Reads the servers, then loads and enables the plug-ins as the proxy does. */
    public void start() throws IOException {
        ProxyServer.setInstance(this);
        File serverFile = new File(directory, "servers.txt");
        if (serverFile.exists()) {
            for (String line : Files.readAllLines(serverFile.toPath())) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 2 || parts[0].startsWith("#")) continue;
                int colon = parts[1].lastIndexOf(':');
                servers.put(parts[0], new StandInServerInfo(parts[0],
                        new InetSocketAddress(parts[1].substring(0, colon), Integer.parseInt(parts[1].substring(colon + 1)))));
            }
        }
        pluginManager = new PluginManager(this);
        getPluginsFolder().mkdirs();
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        print("Proxy started with " + pluginManager.getPlugins().size() + " plug-in(s) and servers " + servers.keySet());
    }

    /** Disables the plug-ins and stops their tasks. */
    public void end() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Exception disabling " + plugin.getDescription().getName(), t);
            }
            scheduler.cancel(plugin);
        }
        scheduler.shutdown();
        print("Proxy stopped");
    }

    /** Carries out one typed line; false after `end`. */
    public boolean handle(String line) {
        // A trailing space stays: `tab` completes the next argument after it.
        String[] words = line.replaceFirst("^\\s+", "").split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] target = rest.replaceFirst("^\\s+", "").split(" ", 2);
        try {
            switch (words[0]) {
                case "":
                    break;
                case "end":
                    return false;
                case "join":
                    join(rest.trim());
                    break;
                case "quit":
                    quit(rest.trim());
                    break;
                case "perm":
                    if (player(target[0]) != null && target.length > 1) player(target[0]).setPermission(target[1].trim(), true);
                    break;
                case "as":
                    if (player(target[0]) != null && target.length > 1 && !pluginManager.dispatchCommand(player(target[0]), target[1]))
                        print(target[0] + "> Unknown command: " + target[1]);
                    break;
                case "tab":
                    CommandSender sender = target[0].equals("console") ? console : player(target[0]);
                    List<String> completions = new ArrayList<>();
                    if (sender != null && target.length > 1) pluginManager.dispatchCommand(sender, target[1], completions);
                    print("Completions: " + String.join(", ", completions));
                    break;
                default:
                    if (!pluginManager.dispatchCommand(console, line.trim())) print("Unknown command: " + line.trim());
            }
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Error while handling: " + line, e);
        }
        return true;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null) print("No player named " + name + " is on the proxy");
        return player;
    }

    private void join(String name) {
        if (name.isEmpty() || players.containsKey(name.toLowerCase())) {
            print("Usage: join NAME, for a name that is not on the proxy");
            return;
        }
        InitialHandler connection = new InitialHandler(name, reason -> kicked(name, reason));
        PreLoginEvent preLogin = fire(callback -> new PreLoginEvent(connection, callback));
        if (refused(connection, preLogin.isCancelled(), preLogin.getReason())) return;
        // The handler starts in offline mode, so a login is online-mode only when a plug-in
        // switches it during PreLoginEvent; in BungeeCord the handler's default comes from its
        // config.
        if (connection.isOnlineMode()) {
            // The session check: the profile of the name gives the UUID; an unknown name fails.
            UUID profile = profileUniqueId(name);
            if (profile == null) {
                connection.disconnect("Failed to verify username!");
                return;
            }
            connection.setUniqueId(profile);
        } else {
            connection.setUniqueId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        }
        LoginEvent login = fire(callback -> new LoginEvent(connection, callback));
        if (refused(connection, login.isCancelled(), login.getReason())) return;

        StandInPlayer player = new StandInPlayer(this, connection);
        players.put(name.toLowerCase(), player);
        // The first server in servers.txt order is the target offered to PostLoginEvent, or null
        // when there are no servers; BungeeCord chooses it through its reconnect handler, forced
        // hosts or the listener's priority list.
        ServerInfo first = servers.isEmpty() ? null : servers.values().iterator().next();
        PostLoginEvent postLogin = fire(callback -> new PostLoginEvent(player, first, callback));
        ServerConnectEvent connect = pluginManager.callEvent(
                new ServerConnectEvent(player, postLogin.getTarget(), ServerConnectEvent.Reason.JOIN_PROXY));
        if (refused(connection, connect.isCancelled() || connect.getTarget() == null, null)) return;
        // The player counts as on the target as soon as the event passes; BungeeCord first
        // connects to that server and only then sets it as the player's server.
        player.setServerInfo(connect.getTarget());
        print(name + " joined " + connect.getTarget().getName() + " uuid=" + player.getUniqueId()
                + " online-mode=" + connection.isOnlineMode());
    }

    private boolean refused(InitialHandler connection, boolean cancelled, BaseComponent reason) {
        if (cancelled) connection.disconnect(reason != null ? reason.toPlainText() : "Could not connect to a server.");
        return !connection.isConnected();
    }

    /** Fires an async event and waits until every plug-in has completed its intent. */
    private <T extends AsyncEvent<T>> T fire(Function<Callback<T>, T> factory) {
        CompletableFuture<T> done = new CompletableFuture<>();
        pluginManager.callEvent(factory.apply((event, error) -> done.complete(event)));
        try {
            return done.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("An event's intents were not completed", e);
        }
    }

    private void kicked(String name, String reason) {
        print(name + " was kicked: " + reason);
        left(name);
    }

    private void quit(String name) {
        StandInPlayer player = player(name);
        if (player == null || !((InitialHandler) player.getPendingConnection()).close()) return;
        print(name + " left the proxy");
        left(name);
    }

    private void left(String name) {
        StandInPlayer player = players.remove(name.toLowerCase());
        if (player != null) pluginManager.callEvent(new PlayerDisconnectEvent(player));
    }

    /** The UUID of the name's profile, or null for a name without one or no answer. */
    private UUID profileUniqueId(String name) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SESSION_URL + name).openConnection();
            if (connection.getResponseCode() != 200) return null;
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject profile = JsonParser.parseReader(reader).getAsJsonObject();
                return UUID.fromString(profile.get("id").getAsString()
                        .replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
            }
        } catch (IOException e) {
            logger.warning("Session check for " + name + " failed: " + e);
            return null;
        }
    }

    void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /**
     * Both values are fixed here; BungeeCord reports its own name and build version.
     */
    @Override public String getName() { return "StandInProxy"; }
    @Override public String getVersion() { return "stand-in"; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return Collections.unmodifiableCollection(players.values()); }
    @Override public ProxiedPlayer getPlayer(String name) { return players.get(name.toLowerCase()); }
    @Override public Map<String, ServerInfo> getServers() { return Collections.unmodifiableMap(servers); }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return new File(directory, "plugins"); }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    /**
     * Always empty here; BungeeCord returns the disabled commands from its config, so the
     * PluginManager blocks no command on this proxy.
     */
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    /**
     * Builds a fresh settings object on each call, unlike BungeeCord's single config loaded from
     * its file; the few settings it answers are fixed.
     */
    @Override public ProxyConfig getConfig() { return new StandInConfig(); }

    @Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public ProxyServer.Unsafe unsafe() { throw new UnsupportedOperationException(); }

    /** The proxy's console: prints what it is sent and holds every permission. */
    private final class Console implements CommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { print(message); }
        @Override public void sendMessages(String... messages) { for (String message : messages) print(message); }
        @Override public void sendMessage(BaseComponent... message) { print(BaseComponent.toPlainText(message)); }
        @Override public void sendMessage(BaseComponent message) { print(message.toPlainText()); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public Collection<String> getGroups() { return Collections.emptyList(); }
        @Override public void addGroups(String... groups) { throw new UnsupportedOperationException(); }
        @Override public void removeGroups(String... groups) { throw new UnsupportedOperationException(); }
        @Override public void setPermission(String permission, boolean value) { throw new UnsupportedOperationException(); }
        @Override public Collection<String> getPermissions() { return Collections.emptyList(); }
    }

    /** The proxy's settings: offline mode, commands not logged. */
    private final class StandInConfig implements ProxyConfig {
        @Override public boolean isOnlineMode() { return false; }
        @Override public boolean isLogCommands() { return false; }
        @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
        @Override public Collection<String> getDisabledCommands() { throw new UnsupportedOperationException(); }
        @Override public int getTimeout() { throw new UnsupportedOperationException(); }
        @Override public String getUuid() { throw new UnsupportedOperationException(); }
        @Override public Collection<net.md_5.bungee.api.config.ListenerInfo> getListeners() { throw new UnsupportedOperationException(); }
        @Override public int getRemotePingCache() { throw new UnsupportedOperationException(); }
        @Override public int getPlayerLimit() { throw new UnsupportedOperationException(); }
        @Override public int getServerConnectTimeout() { throw new UnsupportedOperationException(); }
        @Override public int getRemotePingTimeout() { throw new UnsupportedOperationException(); }
        @Override public int getThrottle() { throw new UnsupportedOperationException(); }
        @Override public boolean isIpForward() { throw new UnsupportedOperationException(); }
        @Override public String getFavicon() { throw new UnsupportedOperationException(); }
        @Override public net.md_5.bungee.api.Favicon getFaviconObject() { throw new UnsupportedOperationException(); }
    }
}
