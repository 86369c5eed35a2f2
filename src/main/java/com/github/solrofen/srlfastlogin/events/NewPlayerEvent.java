package com.github.solrofen.srlfastlogin.events;

import java.util.UUID;

import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

/**
 * Fired from Data for an id that has no record yet; cancelling it stops NewPlayer from writing
 * the default record.
 */
public class NewPlayerEvent extends Event implements Cancellable {
    private Boolean cancelled;
    private UUID uniqueId;

    public NewPlayerEvent(UUID uniqueId){
        cancelled = false;
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean b) {
        cancelled = b;
    }

    @Override
    public String toString() {
        return "NewPlayerEvent{" +
                "cancelled=" + cancelled +
                ", uniqueId=" + uniqueId +
                '}';
    }
}
