/*
 * Cancellable event that reports the result of the Mojang name lookup: the connection, whether the
 * name counts as premium, and the UUID to use. MojangVerify fires it with true and the Mojang id
 * when a non-empty id comes back. When the reply has no profile, it fires it with false and the
 * connection's own UUID.
 */
package com.github.solrofen.srlfastlogin.events;

import java.util.UUID;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

public class TogglePremiumModeEvent extends Event implements Cancellable {
    private Boolean cancelled;
    private PendingConnection connection;
    private Boolean isPremium;
    private UUID uniqueId;

    public TogglePremiumModeEvent(PendingConnection connection,Boolean isPremium,UUID uniqueId){
        // Cancellation starts false. The other values are fixed at construction, since no setters
        // exist.
        this.cancelled = false;
        this.connection = connection;
        this.isPremium = isPremium;
        this.uniqueId = uniqueId;
    }

    public PendingConnection getConnection() {
        return connection;
    }

    public Boolean isPremium() {
        return isPremium;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public String toString() {
        return "TogglePremiumModeEvent{" +
                "cancelled=" + cancelled +
                ", connection=" + connection +
                ", isPremium=" + isPremium +
                ", uniqueId=" + uniqueId +
                '}';
    }
}
