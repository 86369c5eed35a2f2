/*
 * Chooses the first backend for a player who joins the proxy: online-mode connections go to a
 * random premium server and all others to a random cracked server. It runs at highest priority, so
 * its target replaces any set by lower-priority listeners. It kicks the player if either random
 * pick comes back null.
 */
package com.github.solrofen.srlfastlogin.listener;

import com.github.solrofen.srlfastlogin.MClass;
import com.github.solrofen.srlfastlogin.utils.num.ServerData;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.jetbrains.annotations.NotNull;

public class ServerConnect implements Listener {
    private final MClass plugin;

    public ServerConnect(final MClass plugin){
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerConnect(@NotNull final ServerConnectEvent event){

        if (event.isCancelled())
            return;

        // Only the first join is routed here; later server switches are left alone.
        if (!event.getReason().equals(ServerConnectEvent.Reason.JOIN_PROXY))
            return;

        ServerInfo premium = plugin.getRandomServerConnected().getRandomlyServer(ServerData.PREMIUM);
        ServerInfo cracked = plugin.getRandomServerConnected().getRandomlyServer(ServerData.CRACKED);

        String fail = plugin.getRandomServerConnected().serverFailed();
        if (fail.isEmpty()) fail = "&7The server list is not recognized.";

        // Both pools must yield a server even though only one is used, so a premium player is
        // kicked when no cracked server is picked.
        if (premium == null || cracked == null){
            event.getPlayer().disconnect(plugin.getCommonUsage().color(
                    plugin.getCommonUsage().listToString("Normal.outGame.waitingForTheServersOK","%SERVER%:"+fail)));
            return;
        }

        if (event.getPlayer().getPendingConnection().isOnlineMode()){
            event.setTarget(premium);
        } else event.setTarget(cracked);

    }
}
