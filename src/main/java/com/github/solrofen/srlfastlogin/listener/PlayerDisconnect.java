/*
 * On disconnect, gets the player's UUID from the pending connection and name through
 * getUniqueIdPlayer and drops that entry from DataManager's in-memory map. The YAML file on disk
 * is left in place.
 */
package com.github.solrofen.srlfastlogin.listener;

import com.github.solrofen.srlfastlogin.MClass;

import java.util.UUID;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.jetbrains.annotations.NotNull;

public class PlayerDisconnect implements Listener {
    private final MClass plugin;

    public PlayerDisconnect(final MClass plugin){
        this.plugin = plugin;
    }

    @EventHandler
    public void onDisconnected(@NotNull final PlayerDisconnectEvent event){
        final UUID uuid = plugin.getCommonUsage().getUniqueIdPlayer(event.getPlayer().
                getPendingConnection(),event.getPlayer().getName());

        plugin.getDataManager().removeKey(uuid);

    }

}
