/*
 * Gives a proxy plugin its shared helpers: it reads feature flags from the plugin config, formats
 * and sends messages, and turns player names or undashed hex strings into UUIDs. Message text
 * comes from the plugin's language file, gets placeholder and "key:value" replacements, and is
 * sent either as legacy '&' colour text or as JSON chat components. Player UUIDs come either from
 * the Mojang profile API or from a hash of the name, as used in offline mode. Startup info builds
 * up in infoMessage through addWelcomeMessage and is printed and then cleared by
 * sendWelcomeMessage, so every entry must be added before that call.
 */
package com.github.solrofen.srlfastlogin;

import com.github.solrofen.srlfastlogin.utils.Hex;
import com.github.solrofen.srlfastlogin.utils.num.Logger;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.connection.InitialHandler;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommonUsage {
    /**
     * Label-to-value pairs for the startup banner, keyed by the padded label; a repeated label
     * overwrites its earlier value, and HashMap iteration means the banner lines print in no fixed
     * order.
     */
    Map<String, String> infoMessage = new HashMap<>();
    private final MClass plugin;

    @Contract(pure = true)
    public CommonUsage(MClass plugin) {
        this.plugin = plugin;
    }

    /**
     * Turns '&' codes into section-sign codes and then into chat components, with RESET as the
     * starting colour so text carries no inherited formatting.
     */
    public BaseComponent[] color(String textToConverter){
        return TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', textToConverter), ChatColor.RESET);
    }

    /**
     * Returns true when the player's current server name matches, ignoring case, any entry of
     * either command blacklist; both lists are fully scanned even after a match.
     */
    public Boolean checkBlacklistServer(@NotNull ProxiedPlayer player) {
        Boolean blacklisted = false;
        List<String> cmdMain = plugin.getConfig().getStringList("Commands.MainCommand.blacklistServer");
        List<String> cmdToggle = plugin.getConfig().getStringList("Commands.PremiumToggleMode.blacklistServer");

        for (String server : cmdMain) {
            if (server.equalsIgnoreCase(player.getServer().getInfo().getName()))
                blacklisted = true;
        }
        for (String s : cmdToggle) {
            if (s.equalsIgnoreCase(player.getServer().getInfo().getName()))
                blacklisted = true;
        }
        return blacklisted;
    }

    public Boolean isDebugMode(){
        return plugin.getConfig().getBoolean("Plugin.debugMode");
    }

    public Boolean semiPremiumMode(){
        return plugin.getConfig().getBoolean("Plugin.semiPremiumMode");
    }

    public Boolean doNotUseMojangUniqueId(){
        return plugin.getConfig().getBoolean("Plugin.doNotUseMojangUUID");
    }

    public Boolean checkServerConnection(){
        // Unlike the other flags, this one defaults to true when the key is absent from the
        // config.
        return plugin.getConfig().getBoolean("Plugin.checkServerConnection", true);
    }

    public Boolean enableLogs(){
        return plugin.getConfig().getBoolean("SaveData.Logs.enable");
    }

    public Boolean removeOldLogsStartup(){
        return plugin.getConfig().getBoolean("SaveData.Logs.removeOldLogsStartup", false);
    }

    public Boolean compressOldLogs(){
        return plugin.getConfig().getBoolean("SaveData.Logs.compressOldLogs");
    }

    public Boolean quitPlayerChangerLoginMode(){
        return plugin.getConfig().getBoolean("Commands.PremiumToggleMode.kickToggleMode");
    }

    public String stripColor(String textToConverter){
        return ChatColor.stripColor(textToConverter);
    }

    /**
     * Gives a coloured legacy string for display; a null argument would fail on auto-unboxing.
     */
    public String booleanConvert(@NotNull Boolean booleanConvert){
        if (booleanConvert) return "&atrue";
        return "&4false";
    }

    /**
     * The replacement string is a '#'-separated list of "find:replace" pairs, e.g. "%a%:1#%b%:2"
     * turns "%a%/%b%" into "1/2"; the prefix placeholder is expanded first. Each pair needs a
     * colon or indexing [1] throws, and text after a second colon is dropped.
     */
    public String replacement(String message, @NotNull String replacement) {
        String[] split = replacement.split("#");

        message = message.replace("%prefix%", "&8[&5SrL&3-&5FastLogin&8] &6-");

        if (!replacement.isEmpty()) {
            for (String line : split)
                message = message.replace(line.split(":")[0], line.split(":")[1]);
        }
        return message;
    }

    /**
     * Joins the lines with the platform line separator; an empty list yields an empty string.
     */
    public synchronized String listToString(@NotNull List<String> listToString) {
        return new String(String.join(System.lineSeparator(), listToString).getBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Same join, but each line first gets the ';'-separated "find:replace" pairs applied in order,
     * so an earlier pair's output can be matched by a later pair.
     */
    public synchronized String listToString(@NotNull List<String> listToString, @NotNull String replacement) {
        String[] split = replacement.split(";");

        List<String> newList = new ArrayList<>();
        listToString.forEach(s -> {
            if (!replacement.isEmpty()) {
                for (String replace : split) {
                    s = s.replace(replace.split(":")[0], replace.split(":")[1]);
                }
            }
            newList.add(s);
        });
        return new String(String.join(System.lineSeparator(), newList).getBytes(), StandardCharsets.UTF_8);
    }

    /**
     * A path missing from the language file is logged as a warning and yields an empty string
     * instead of failing.
     */
    public synchronized String listToString(@NotNull String path) {
        if (!plugin.getLang().contains(path)) {
            plugin.getFastLoginLogger().logger(Logger.WARNING, this.getClass().getName(), String.format("The corresponding message in the path [%s] is not found in the language file.", path));
            return "";
        }
        return new String(String.join(System.lineSeparator(), plugin.getLang().getStringList(path)).getBytes(), StandardCharsets.UTF_8);
    }

    /**
     * On a missing path this overload returns a visible red error text rather than the empty
     * string the one-argument form gives.
     */
    public synchronized String listToString(@NotNull String path, @NotNull String replacement) {
        if (!plugin.getLang().contains(path)) {
            plugin.getFastLoginLogger().logger(Logger.WARNING, this.getClass().getName(), String.format("The corresponding message in the path [%s] is not found in the language file.", path));
            return "&4&lPath error...";
        }
        String[] split = replacement.split(";");
        List<String> newList = new ArrayList<>();
        plugin.getLang().getStringList(path).forEach(line -> {
            if (!replacement.isEmpty()) {
                for (String replace : split)
                    line = line.replace(replace.split(":")[0], replace.split(":")[1]);
            }
            newList.add(line);
        });
        return new String(String.join(System.lineSeparator(), newList).getBytes(), StandardCharsets.UTF_8);
    }

    public List<String> toLowerCaseList(@NotNull List<String> listToLowerCase) {
        return listToLowerCase.stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    /**
     * Looks up the path in the config first and falls back to the language file only when the
     * config does not contain it.
     */
    public List<String> toLowerCaseList(String path) {
        if (plugin.getConfig().contains(path))
            return toLowerCaseList(plugin.getConfig().getStringList(path));
        return toLowerCaseList(plugin.getLang().getStringList(path));
    }

    // Parses a UUID written as 32 hex digits without dashes
    public UUID fromMojangString(String s) {
        // A null input fails with a NullPointerException from the precondition; any length other
        // than 32, including a dashed 36-character form, is rejected before decoding.
        Preconditions.checkNotNull(s, "Null string");
        if (s.length() != 32)
            throw new IllegalArgumentException("UUID not in mojang format: " + s);
        return fromMojangString0(s);
    }

    @NotNull
    private UUID fromMojangString0(@NotNull String s) {
        assert s != null : "Null string";
        assert s.length() == 32 : "invalid length: " + s;

        try {
            // A decode failure is rethrown with the whole input in the message so the bad value
            // shows up in logs.
            return fromBytes(Hex.decode(s));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid UUID: " + s);
        }
    }

    @NotNull
    @Contract("_ -> new")
    private UUID fromBytes(byte[] bytes) {
        // The 16 bytes are read big-endian: bytes 0-7 become the high long and bytes 8-15 the low
        // long, so "000...0001" gives high 0 and low 1.
        Preconditions.checkNotNull(bytes, "Null bytes");
        if (bytes.length != 16)
            throw new IllegalArgumentException("Invalid length: " + bytes.length);

        final long msb = Longs.fromBytes(bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5], bytes[6], bytes[7]);
        final long lsb = Longs.fromBytes(bytes[8], bytes[9], bytes[10], bytes[11], bytes[12], bytes[13], bytes[14], bytes[15]);

        return new UUID(msb, lsb);
    }

    // Offline-mode UUID derived from the player name
    public UUID bungeecordUniqueId(@NotNull InitialHandler initialHandler) {
        // nameUUIDFromBytes yields a version-3 MD5-based UUID, so the same name always maps to the
        // same UUID and names differing only in case map to different ones.
        return UUID.nameUUIDFromBytes(String.format("OfflinePlayer:%s", initialHandler.getName()).getBytes(Charsets.UTF_8));
    }

    public UUID bungeecordUniqueId(@NotNull String name) {
        return UUID.nameUUIDFromBytes(String.format("OfflinePlayer:%s", name).getBytes(Charsets.UTF_8));
    }

    @Nullable
    public UUID getUniqueIdPlayer(@Nullable PendingConnection connection, String name) {
        UUID uniqueId = null;

        try {
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(String.format("https://api.mojang.com/users/profiles/minecraft/%s", name)).openConnection();
            plugin.getCommonUsage().sendConsoleMessage(String.format("{prefix} A petition has been initiated ha mojang to the name of [%s]", name));
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Method", "GET");

            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line of the response is read, so the JSON body must arrive on one
                // line.
                line = reader.readLine();
            }

            // toString on the JSON element keeps its quotes, so they are stripped before the
            // 32-digit parse.
            String uuid = new Gson().fromJson(line, JsonObject.class).get("id").toString().replaceAll("\"", "");

            // An IllegalArgumentException from a malformed id is not among the caught types and
            // reaches the caller.
            uniqueId = fromMojangString(uuid);
        } catch (IOException | NullPointerException ex) {
            plugin.getCommonUsage().sendConsoleMessage("An error occurred when processing the player information=" + ex.getMessage());
            plugin.getFastLoginLogger().logger(Logger.WARNING, this.getClass().getName(), String.format("An error occurred when processing the player information=%s", ex.getMessage()));
        }
        return uniqueId;
    }

    /**
     * Sends nothing when the path is missing or its list is empty. %USERNAME% is filled only for
     * players, so console output keeps the raw placeholder.
     */
    public synchronized void sendMessage(CommandSender sender, String path) {
        if (plugin.getLang().contains(path) && plugin.getLang().getStringList(path).size() > 0) {
            List<String> actMessage = plugin.getLang().getStringList(path);
            for (String line : actMessage) {
                if (sender instanceof ProxiedPlayer)
                    line = line.replace("%USERNAME%", sender.getName());

                // Each placeholder takes the first entry of its config list, so each of these
                // lists must hold at least one value or get(0) throws.
                line = line.replace("%COMMAND%", plugin.getConfig().getStringList("Commands.MainCommand.command").get(0));
                line = line.replace("%PREMIUM-ARGUMENT%", plugin.getConfig().getStringList("Commands.MainCommand.arguments.premium.executor").get(0));
                line = line.replace("%RELOAD-ARGUMENT%", plugin.getConfig().getStringList("Commands.MainCommand.arguments.reload.executor").get(0));
                line = line.replace("%FLOGIN-COMMAND%", plugin.getConfig().getStringList("Commands.PremiumToggleMode.command").get(0));
                // Lines written as JSON are sent as raw chat components
                if ((line.startsWith("[") && line.endsWith("]")) || (line.startsWith("{") && line.endsWith("}"))) {
                    // JSON text gets '&' turned into the section sign because the serializer does
                    // not translate '&' codes itself.
                    sender.sendMessage(ComponentSerializer.parse(line.replace("&", "§")));
                } else {
                    sender.sendMessage(color(line));
                }
            }
        }
    }

    /**
     * Caller pairs (';'-separated "find:replace") are applied before the built-in placeholders, so
     * a replacement value containing e.g. %COMMAND% is expanded too.
     */
    public synchronized void sendMessage(CommandSender sender, String path, String replacement) {
        if (plugin.getLang().contains(path) && plugin.getLang().getStringList(path).size() > 0) {
            String[] split = replacement.split(";");
            List<String> actMessage = plugin.getLang().getStringList(path);
            actMessage.stream().forEach(line -> {
                if (!replacement.isEmpty()) {
                    for (String s : split)
                        line = line.replace(s.split(":")[0], s.split(":")[1]);
                }

                if (sender instanceof ProxiedPlayer)
                    line = line.replace("%USERNAME%", sender.getName());

                line = line.replace("%COMMAND%", plugin.getConfig().getStringList("Commands.MainCommand.command").get(0));
                line = line.replace("%PREMIUM-ARGUMENT%", plugin.getConfig().getStringList("Commands.MainCommand.arguments.premium.executor").get(0));
                line = line.replace("%RELOAD-ARGUMENT%", plugin.getConfig().getStringList("Commands.MainCommand.arguments.reload.executor").get(0));
                line = line.replace("%FLOGIN-COMMAND%", plugin.getConfig().getStringList("Commands.PremiumToggleMode.command").get(0));

                if ((line.startsWith("[") && line.endsWith("]")) || (line.startsWith("{") && line.endsWith("}"))) {
                    sender.sendMessage(ComponentSerializer.parse(line.replace("&", "§")));
                } else {
                    sender.sendMessage(color(line));
                }
            });
        }
    }

    /**
     * Player-only variant: %USERNAME% is always filled because the receiver is known to be a
     * player.
     */
    public synchronized void sendMessage(ProxiedPlayer player, String path) {
        if (plugin.getLang().contains(path) && plugin.getLang().getStringList(path).size() > 0) {
            List<String> actMessage = plugin.getLang().getStringList(path);
            actMessage.stream().forEach(line -> {
                line = line.replace("%USERNAME%", player.getName());
                line = line.replace("%COMMAND%", plugin.getConfig().getStringList("Commands.MainCommand.command").get(0));
                line = line.replace("%PREMIUM-ARGUMENT%", plugin.getConfig().getStringList("Commands.MainCommand.arguments.premium.executor").get(0));
                line = line.replace("%RELOAD-ARGUMENT%", plugin.getConfig().getStringList("Commands.MainCommand.arguments.reload.executor").get(0));
                line = line.replace("%FLOGIN-COMMAND%", plugin.getConfig().getStringList("Commands.PremiumToggleMode.command").get(0));

                if ((line.startsWith("[") && line.endsWith("]")) || (line.startsWith("{") && line.endsWith("}"))) {
                    player.sendMessage(ComponentSerializer.parse(line.replace("&", "§")));
                } else {
                    player.sendMessage(color(line));
                }
            });
        }
    }

    /**
     * Combines caller replacements with the player placeholders, in the same order as the
     * CommandSender form.
     */
    public synchronized void sendMessage(ProxiedPlayer player, String path, String replacement) {
        if (plugin.getLang().contains(path) && plugin.getLang().getStringList(path).size() > 0) {
            String[] split = replacement.split(";");
            List<String> actMessage = plugin.getLang().getStringList(path);
            actMessage.stream().forEach(line -> {
                if (!replacement.isEmpty()) {
                    for (String s : split)
                        line = line.replace(s.split(":")[0], s.split(":")[1]);
                }
                line = line.replace("%USERNAME%", player.getName());
                line = line.replace("%COMMAND%", plugin.getConfig().getStringList("Commands.MainCommand.command").get(0));
                line = line.replace("%PREMIUM-ARGUMENT%", plugin.getConfig().getStringList("Commands.MainCommand.arguments.premium.executor").get(0));
                line = line.replace("%RELOAD-ARGUMENT%", plugin.getConfig().getStringList("Commands.MainCommand.arguments.reload.executor").get(0));
                line = line.replace("%FLOGIN-COMMAND%", plugin.getConfig().getStringList("Commands.PremiumToggleMode.command").get(0));
                if ((line.startsWith("[") && line.endsWith("]")) || (line.startsWith("{") && line.endsWith("}"))) {
                    player.sendMessage(ComponentSerializer.parse(line.replace("&", "§")));
                } else {
                    player.sendMessage(color(line));
                }
            });
        }
    }

    /**
     * A call with a single String binds to this overload rather than the varargs one, because Java
     * prefers fixed arity; only this one expands the debug prefix.
     */
    public synchronized void sendConsoleMessage(String text){
        try {
            text = text.replace("%prefix%", "&8[&5SrL&3-&5FastLogin&8] &6-");
            text = text.replace("{prefix}", "&8[&5SrL&3-&5FastLogin&8] &6-");
            text = text.replace("%debug%", "&8[&5SrL&3-&5FastLogin&8] &6· &8[&6DEBUG&8] &6-");
            text = text.replace("{debug}", "&8[&5SrL&3-&5FastLogin&8] &6· &8[&6DEBUG&8] &6-");
            plugin.getProxy().getConsole().sendMessage(color(text));
        }catch (IllegalArgumentException e){
            // Passing an explicit array routes the error report to the varargs overload, so a
            // failure there cannot re-enter this catch.
            sendConsoleMessage(new String[]{" ", "&4Error: &cBad training was detected when trying to send a message to the" +
                    "consola &f" + e.getMessage()});
        }
    }

    /**
     * Expands only the plain prefix placeholders; each element becomes its own console line.
     */
    public synchronized void sendConsoleMessage(String... text){
        Arrays.stream(text).forEach(msg -> {
            msg = msg.replace("%prefix%", "&8[&5SrL&3-&5FastLogin&8] &6-");
            msg = msg.replace("{prefix}", "&8[&5SrL&3-&5FastLogin&8] &6-");
            plugin.getProxy().getConsole().sendMessage(color(msg));
        });
    }

    /**
     * Replacement pairs are applied after the prefix, so a pair could still rewrite text inside
     * the inserted prefix.
     */
    public synchronized void sendConsoleMessage(String text, @NotNull String replacement){
        String [] p = replacement.split(";");

        text = text.replace("%prefix%", "&8[&5SrL&3-&5FastLogin&8] &6-");

        if (!replacement.isEmpty()){
            for (String s : p)
                text = text.replace(s.split(":")[0], s.split(":")[1]);
        }
        plugin.getProxy().getConsole().sendMessage(color(text));
    }

    /**
     * Pads the label with spaces to 35 characters so values line up, e.g. "Storage" (7) gets 28
     * spaces; labels of 35 or more get none. An empty result is shown as "***".
     */
    public void addWelcomeMessage(String value, String result){
        StringBuilder newText = new StringBuilder(value);
        String newInfo = result;

        if (newInfo.isEmpty())
            newInfo = "***";

        // Pad the label so the values line up in the console
        for (int i = 0; i < 35 - value.length(); i++)
            newText.append(" ");

        infoMessage.put("&6&l·&3 " + newText, "&9" + newInfo);
    }

    /**
     * Prints nothing when no info was added; the map is cleared at the end, so a second call
     * prints nothing until new entries are added.
     */
    void sendWelcomeMessage(){
        if (!infoMessage.isEmpty()){
            sendConsoleMessage("&m&l---------------------&7[&5&lSrL&6-&d&lFastLogin&7]&m&l---------------------&7");
            sendConsoleMessage("&3Version&7:&f " + plugin.getDescription().getVersion()
                    .replace("-Beta", "") + " &7(&f" + plugin.betaVersion + "&7)");
            sendConsoleMessage(" ");
            for (String key : infoMessage.keySet()) {
                // The stored value already begins with "&9", so the extra "&9" added here changes
                // nothing visible.
                sendConsoleMessage("&3" + key + "&9" + infoMessage.get(key));
            }
            sendConsoleMessage("&m&l---------------------------------------------------------&7");
            sendConsoleMessage("&5Thank you for the preference, patience and appreciation!");
            infoMessage.clear();
        }
    }
}
