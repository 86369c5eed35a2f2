/*
 * Cancellable event that carries a pending connection to the Mojang lookup. PreLogin fires it, and
 * MojangVerify skips it once it is cancelled.
 */
package com.github.solrofen.srlfastlogin.events;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

public class MojangVerifyEvent extends Event implements Cancellable {
    private Boolean cancelled;
    private PendingConnection connection;

    public MojangVerifyEvent(PendingConnection connection){
        // The field is boxed but always set here, so isCancelled can unbox it without a null.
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
        return "MojangVerifyEvent{" +
                "cancelled=" + cancelled +
                ", connection=" + connection +
                '}';
    }
}
