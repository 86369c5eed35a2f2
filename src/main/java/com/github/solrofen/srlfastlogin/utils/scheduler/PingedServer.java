/*
 * Checks whether one backend server answers, and keeps its owner's premium or cracked server list
 * in step with the result. run writes a debug log and starts a ping. onPingResult receives the
 * outcome: on success it adds the server to the list matching its ServerData, and on error it
 * removes the server from that list and records its name as failed. All three lists are reached
 * through the RandomServerConnected passed in, so every PingedServer built with the same owner
 * updates the same collections.
 */
package com.github.solrofen.srlfastlogin.utils.scheduler;

import com.github.solrofen.srlfastlogin.MClass;
import com.github.solrofen.srlfastlogin.utils.RandomServerConnected;
import com.github.solrofen.srlfastlogin.utils.num.Logger;
import com.github.solrofen.srlfastlogin.utils.num.ServerData;

import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;

public class PingedServer implements Runnable {

    private final MClass plugin;
    // The scan's owner, handed in: a scan started in its constructor runs before the plugin holds it.
    private final RandomServerConnected randomServerConnected;

    private final ServerInfo serverInfo;
    private final ServerData serverData;

    public PingedServer(final MClass plugin, final RandomServerConnected randomServerConnected, final ServerInfo serverInfo, final ServerData serverData) {
        this.plugin = plugin;
        this.randomServerConnected = randomServerConnected;
        this.serverInfo = serverInfo;
        this.serverData = serverData;
    }

    @Override
    public void run() {
        if (plugin.getCommonUsage().isDebugMode()) {
            plugin.getCommonUsage().sendConsoleMessage(String.format("{debug} &3Checking connection of &7[ &f%s &7: &3%s &7]", serverInfo.getName(), serverData.name()));
            plugin.getFastLoginLogger().logger(Logger.WARNING, String.format("{debug} &3Checking connection of &7[ &f%s &7: &3%s &7]", serverInfo.getName(), serverData.name()));
        }
        // ping returns without waiting; onPingResult is called later with the ping result and any
        // throwable, so the lists change only after run has finished.
        serverInfo.ping((ping, throwable) -> onPingResult(ping, throwable));
    }

    private void onPingResult(ServerPing serverPing, Throwable throwable) {

        if (serverPing != null) {
            // Added once: every scan pings again, and a failure removes a single entry.
            if (serverData.equals(ServerData.PREMIUM) && !randomServerConnected.premiumList().contains(serverInfo)) {
                randomServerConnected.premiumList().add(serverInfo);
            } else if (serverData.equals(ServerData.CRACKED) && !randomServerConnected.crackedList().contains(serverInfo)) {
                randomServerConnected.crackedList().add(serverInfo);
            }
            if (plugin.getCommonUsage().isDebugMode()) {
                plugin.getCommonUsage().sendConsoleMessage(String.format("&3Connection established with &7[ &f%s &7: &3%s &7]", serverInfo.getName(), serverData.name()));
            }
            // The test is against the premium list, so after a successful ping this entry is
            // written for a cracked server but not for a premium one.
            if (!randomServerConnected.premiumList().contains(serverInfo)) {
                plugin.getFastLoginLogger().logger(Logger.ERROR, String.format("Connection established with [ %s : %s ]", serverInfo.getName(), serverData.name()));
            }
        }

        // Removing the server means a later scan returns it to its list only if it answers again.
        if (throwable != null) {
            if (serverData.equals(ServerData.PREMIUM)) {
                randomServerConnected.premiumList().remove(serverInfo);
            } else if (serverData.equals(ServerData.CRACKED)) {
                randomServerConnected.crackedList().remove(serverInfo);
            }
            // The failed list holds server names rather than ServerInfo objects, and the contains
            // check keeps each name once however many pings fail.
            if (!randomServerConnected.getFailed().contains(serverInfo.getName())) {
                randomServerConnected.getFailed().add(serverInfo.getName());
            }
            if (plugin.getCommonUsage().isDebugMode()) {
                plugin.getCommonUsage().sendConsoleMessage(String.format("{debug} &cConnection rejected by &7[ &f%s &7: &3%s &7]", serverInfo.getName(), serverData.name()));
                plugin.getFastLoginLogger().logger(Logger.ERROR, String.format("Connection rejected by [ %s : %s ]", serverInfo.getName(), serverData.name()));
            }
        }

    }

}
