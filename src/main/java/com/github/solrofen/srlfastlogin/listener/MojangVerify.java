/*
 * Decides whether a connecting name belongs to a premium account by querying the public Mojang
 * profile API. On a hit it loads the player's Data through DataManager and fires
 * TogglePremiumModeEvent as premium with the returned id. With no profile in the reply it fires
 * the event as not premium, and on a network failure it logs the error and disconnects the player.
 */
package com.github.solrofen.srlfastlogin.listener;

import com.github.solrofen.srlfastlogin.MClass;
import com.github.solrofen.srlfastlogin.events.MojangVerifyEvent;
import com.github.solrofen.srlfastlogin.events.TogglePremiumModeEvent;
import com.github.solrofen.srlfastlogin.utils.num.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.jetbrains.annotations.NotNull;

public class MojangVerify implements Listener {
    private final MClass plugin;

    public MojangVerify(final MClass plugin){

        this.plugin = plugin;

    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onMojangVerify(@NotNull final MojangVerifyEvent event){

        if (event.isCancelled())
            return;

        PendingConnection connection = event.getConnection();

        try {

            // The name is URL-encoded as UTF-8, so characters that are not allowed in a URL path
            // are escaped before the request is sent.
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(String.format(
                    "https://api.mojang.com/users/profiles/minecraft/%s",
                    URLEncoder.encode(connection.getName(), "UTF-8"))).openConnection();

            plugin.getCommonUsage().sendConsoleMessage(String.format("{prefix} A petition has been initiated ha mojang to the name of [%s]",
                    connection.getName()));

            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Method", "GET");

            String json;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader
                    (urlConnection.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line of the body is read, and it is parsed as the whole JSON
                // reply.
                json = reader.readLine();
            }

            JsonObject jsonElements = new Gson().fromJson(json,JsonObject.class);
            // toString on a JSON string keeps its quotes, so they are stripped to leave the bare
            // id. A reply without an id field makes get return null and ends in the
            // NullPointerException branch.
            String uuid = jsonElements.get("id").toString().replaceAll("\"","");

            // The player is added under the Mojang id before the event fires, so the Data is
            // already in the map when that event's listeners run.
            plugin.getDataManager().addKey(plugin.getCommonUsage().fromMojangString(uuid));
            plugin.getProxy().getPluginManager().callEvent(new TogglePremiumModeEvent(connection,
                    !uuid.isEmpty(), plugin.getCommonUsage().fromMojangString(uuid)));

        } catch (IOException ex) {
            plugin.getCommonUsage().sendConsoleMessage("An error occurred when processing the player information="
                    + ex.getMessage());

            plugin.getFastLoginLogger().logger(Logger.WARNING, String.format("An error occurred when processing the player information=%s",
                    ex.getMessage()));

            // Kicks the player with the message configured at Normal.outGame.fallenMojangServers.
            connection.disconnect(plugin.getCommonUsage().color(plugin.getCommonUsage().
                    listToString("Normal.outGame.fallenMojangServers")));

        } catch (NullPointerException ignore){

            // An empty body leaves json null, Gson returns null for it and the next call throws.
            // Such names are treated as not premium and keep the connection's own UUID.
            plugin.getProxy().getPluginManager().callEvent(new TogglePremiumModeEvent(connection,
                    false, event.getConnection().getUniqueId()));

        }
    }

}
