/*
 * Starts the login chain at the pre-login stage. While an intent holds the event open, it kicks
 * the player if the server selection system has not started yet, and otherwise fires
 * MojangVerifyEvent for the connection. BungeeCord runs listeners during callEvent, so the Mojang
 * lookup finishes before the intent is released.
 */
package com.github.solrofen.srlfastlogin.listener;

import com.github.solrofen.srlfastlogin.MClass;
import com.github.solrofen.srlfastlogin.events.MojangVerifyEvent;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.jetbrains.annotations.NotNull;

public class PreLogin implements Listener {
    private final MClass plugin;

    public PreLogin(final MClass plugin){

        this.plugin = plugin;

    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(@NotNull final PreLoginEvent event){

        if (event.isCancelled() || event.getConnection() == null)
            return;

        try {
            event.registerIntent(plugin);

            if (plugin.getCommonUsage().isDebugMode())
                plugin.getCommonUsage().sendConsoleMessage(new StringBuilder("{debug} &7[&3").
                        append(event.getConnection().getName()).append("&7] ").append(event.toString()).toString());

            PendingConnection connection = event.getConnection();

            // Players are kicked with the Normal.outGame.waitingForTheHandshake message until
            // isSystemStarted reports true.
            if(!plugin.getRandomServerConnected().isSystemStarted()){
                connection.disconnect(plugin.getCommonUsage().color(
                                plugin.getCommonUsage().listToString("Normal.outGame.waitingForTheHandshake")));
                return;
            }

            plugin.getProxy().getPluginManager().callEvent(new MojangVerifyEvent(connection));

        } finally {
            // This runs on the early return too, so the intent registered above is always
            // completed.
            event.completeIntent(plugin);
        }
    }

}
