/*
 * Carries the pending connection whose UUID may be replaced, together with a cancelled flag that
 * starts false and that listeners may set.
 */
package com.github.solrofen.srlfastlogin.events;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

/**
 * Fired from Login and TogglePremiumMode; cancelling it stops UniqueIdModify from replacing the
 * connection's UUID.
 */
public class UniqueIdModifyEvent extends Event implements Cancellable {
    /**
     * The flag is boxed but always set, by the constructor or from a primitive, so isCancelled
     * never unboxes null.
     */
    private Boolean cancelled;
    private PendingConnection connection;

    public UniqueIdModifyEvent(PendingConnection connection){
        cancelled = false;
        this.connection = connection;
    }

    public PendingConnection getConnection() {
        return connection;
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
        return "UniqueIdModifyEvent{" +
                "cancelled=" + cancelled +
                ", connection=" + connection +
                '}';
    }
}
