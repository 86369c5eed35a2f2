package com.github.solrofen.srlfastlogin.utils.scheduler;

import com.github.solrofen.srlfastlogin.MClass;
import com.github.solrofen.srlfastlogin.utils.num.Logger;
import com.github.solrofen.srlfastlogin.utils.num.ServerData;

import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;

/**
 * Pings one server and files it in the premium or cracked list, or in the failed names, by the
 * result.
 */
public class PingedServer implements Runnable {

    private final MClass plugin;

    private final ServerInfo serverInfo;
    private final ServerData serverData;

    public PingedServer(final MClass plugin, final ServerInfo serverInfo, final ServerData serverData) {
        this.plugin = plugin;
        this.serverInfo = serverInfo;
        this.serverData = serverData;
    }

    @Override
    public void run() {
        if (plugin.getCommonUsage().isDebugMode()) {
            plugin.getCommonUsage().sendConsoleMessage(String.format("{debug} &3Checking connection of &7[ &f%s &7: &3%s &7]", serverInfo.getName(), serverData.name()));
            plugin.FastLoginLogger().logger(Logger.WARNING, String.format("{debug} &3Checking connection of &7[ &f%s &7: &3%s &7]", serverInfo.getName(), serverData.name()));
        }
        // The ping replies through a callback, so the lists change after run returns.
        serverInfo.ping((ping, throwable) -> onPingResult(ping, throwable));
        try {
            finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void onPingResult(ServerPing serverPing, Throwable throwable) {

        // Success and failure are checked separately, so either, both or neither branch may run.
        if (serverPing != null) {
            // Added once: every scan pings again, and a failure removes a single entry.
            if (serverData.equals(ServerData.PREMIUM) && !plugin.getRandomServerConnected().premiumList().contains(serverInfo)) {
                plugin.getRandomServerConnected().premiumList().add(serverInfo);
            } else if (serverData.equals(ServerData.CRACKED) && !plugin.getRandomServerConnected().crackedList().contains(serverInfo)) {
                plugin.getRandomServerConnected().crackedList().add(serverInfo);
            }
            if (plugin.getCommonUsage().isDebugMode()) {
                plugin.getCommonUsage().sendConsoleMessage(String.format("&3Connection established with &7[ &f%s &7: &3%s &7]", serverInfo.getName(), serverData.name()));
            }
            if (!plugin.getRandomServerConnected().premiumList().contains(serverInfo)) {
                plugin.FastLoginLogger().logger(Logger.ERROR, String.format("Connection established with [ %s : %s ]", serverInfo.getName(), serverData.name()));
            }
        }

        if (throwable != null) {
            if (serverData.equals(ServerData.PREMIUM)) {
                // A server that fails is dropped from its list so it is no longer offered.
                plugin.getRandomServerConnected().premiumList().remove(serverInfo);
            } else if (serverData.equals(ServerData.CRACKED)) {
                plugin.getRandomServerConnected().crackedList().remove(serverInfo);
            }
            // The contains check keeps each server name in the failed list only once.
            if (!plugin.getRandomServerConnected().getFailed().contains(serverInfo.getName())) {
                plugin.getRandomServerConnected().getFailed().add(serverInfo.getName());
            }
            if (plugin.getCommonUsage().isDebugMode()) {
                plugin.getCommonUsage().sendConsoleMessage(String.format("{debug} &cConnection rejected by &7[ &f%s &7: &3%s &7]", serverInfo.getName(), serverData.name()));
                plugin.FastLoginLogger().logger(Logger.ERROR, String.format("Connection rejected by [ %s : %s ]", serverInfo.getName(), serverData.name()));
            }
        }

    }

}
