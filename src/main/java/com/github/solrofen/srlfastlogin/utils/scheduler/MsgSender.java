/*
 * Sends a configured message to one connecting player after a delay counted in whole seconds. run
 * schedules a task that repeats every second and lowers countdown on each tick. When countdown
 * reaches zero, the task finds the online player whose pending connection matches, sends the
 * message at path, and then cancels itself. The replacement is passed along only when it is
 * non-empty. The task handle is volatile because the scheduler's thread reads it inside the
 * lambda.
 */
package com.github.solrofen.srlfastlogin.utils.scheduler;

import com.github.solrofen.srlfastlogin.MClass;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class MsgSender implements Runnable {

    private final MClass plugin;
    private final PendingConnection connection;
    private final String path;
    private final String replacement;
    /**
     * Only the scheduled lambda changes this value once run has started.
     */
    private int countdown;
    private volatile ScheduledTask task;

    public MsgSender(final MClass plugin, final PendingConnection connection, final String path,
                     final String replacement, final int countdown) {
        this.plugin = plugin;
        this.connection = connection;
        this.path = path;
        this.replacement = replacement;
        this.countdown = countdown;
    }

    @Override
    public void run() {
        TaskScheduler taskScheduler = plugin.getProxy().getScheduler();
        task = taskScheduler.schedule(plugin, () -> {
            // With countdown 3, the ticks at 0, 1 and 2 seconds lower it to 0, and the message is
            // sent on the tick at 3 seconds.
            if (countdown == 0) {
                // A first tick that runs before the task is stored could not cancel it, so it
                // leaves the message to the next tick.
                if (task == null) return;
                for (ProxiedPlayer player : plugin.getProxy().getPlayers()) {
                    if (player.getPendingConnection().equals(connection)) {
                        if (replacement.isEmpty()) {
                            plugin.getCommonUsage().sendMessage(player, path);
                        } else {
                            plugin.getCommonUsage().sendMessage(player, path, replacement);
                        }
                    }
                }
                // Cancelling here also happens when no player matched, so a connection that has
                // left stops the task without a message.
                taskScheduler.cancel(task);
            } else {
                countdown--;
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

}
