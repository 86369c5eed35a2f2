/*
 * Resolves the premium and cracked server names from the configuration against the proxy's
 * registered servers, and picks a random target by category. checkServer runs once, or every 40
 * seconds after a 5-second delay when server checking is on. Each name that resolves starts a
 * PingedServer thread, handed this object and its category. Each name that does not resolve is
 * added once to the failed list and reported. This class never adds to the premium or cracked
 * lists itself; premiumList and crackedList hand out the live lists. isSystemStarted turns true
 * after the first check pass.
 */
package com.github.solrofen.srlfastlogin.utils;

import com.github.solrofen.srlfastlogin.MClass;
import com.github.solrofen.srlfastlogin.utils.num.Logger;
import com.github.solrofen.srlfastlogin.utils.num.ServerData;
import com.github.solrofen.srlfastlogin.utils.scheduler.PingedServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.config.ServerInfo;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RandomServerConnected {

	private final MClass plugin;

	/**
	 * Raw names read from Plugin.Servers.premium and Plugin.Servers.cracked. reloadListServer
	 * replaces them, and the next checkServer pass uses the new names.
	 */
	private List<String> textPremiumServer;
	private List<String> textCrackedServer;

	private final List<ServerInfo> premiumServer;
	private final List<ServerInfo> crackedServer;

	/**
	 * Names that failed to resolve. premiumList and crackedList remove any name now present in
	 * their own list.
	 */
	private final List<String> failed;

	private Boolean startSystem;

	public RandomServerConnected(@NotNull MClass plugin) {
		this.premiumServer = new CopyOnWriteArrayList<>();
		this.crackedServer = new CopyOnWriteArrayList<>();
		this.failed = new CopyOnWriteArrayList<>();
		this.startSystem = false;
		this.plugin = plugin;

		this.textPremiumServer = plugin.getConfig().getStringList("Plugin.Servers.premium");
		this.textCrackedServer = plugin.getConfig().getStringList("Plugin.Servers.cracked");

		if (plugin.getCommonUsage().checkServerConnection()) {
			plugin.getProxy().getScheduler().schedule(plugin, this::checkServer, 5, 40, TimeUnit.SECONDS);
		} else {
			checkServer();
		}
	}

	@Nullable
	public ServerInfo getRandomlyServer(@NotNull ServerData serverData) {
		try {
			if (serverData.equals(ServerData.PREMIUM)) {
				// An empty list makes nextInt(0) throw IllegalArgumentException, which is caught
				// so the method returns null. A one-element list skips the Random.
				if (premiumServer.size() == 1) {
					return premiumServer.get(0);
				} else {
					return premiumServer.get(new Random().nextInt(premiumServer.size()));
				}
			} else if (serverData.equals(ServerData.CRACKED)) {
				if (crackedServer.size() == 1) {
					return crackedServer.get(0);
				} else {
					return crackedServer.get(new Random().nextInt(crackedServer.size()));
				}
			}
		} catch (IndexOutOfBoundsException | NullPointerException | IllegalArgumentException ignored) {}
		return null;
	}

	@NotNull
	@Contract(pure = true)
	public String serverFailed() {
		return plugin.getCommonUsage().listToString(failed);
	}

	@Nullable
	private synchronized ServerInfo getServerInfo(String server) {
		// Matching ignores case, so a configured "Lobby" finds a server registered as "lobby", and
		// the proxy's own spelling is used for the lookup.
		for (String serverName : plugin.getProxy().getServers().keySet()) {
			if (serverName.equalsIgnoreCase(server)) {
				return plugin.getProxy().getServerInfo(serverName);
			}
		}
		return null;
	}

	public List<ServerInfo> premiumList() {
		List<String> check = new ArrayList<>();
		for (ServerInfo serverInfo : premiumServer) {
			check.add(serverInfo.getName());
		}
		failed.removeIf(check::contains);
		return premiumServer;
	}

	public List<ServerInfo> crackedList() {
		List<String> check = new ArrayList<>();
		for (ServerInfo serverInfo : crackedServer) {
			check.add(serverInfo.getName());
		}
		failed.removeIf(check::contains);
		return crackedServer;
	}

	public List<String> getFailed() { return failed; }

	public Boolean isSystemStarted() { return startSystem; }

	public void reloadListServer() {
		if (textPremiumServer != null) {
			textPremiumServer = null;
		}
		if (textCrackedServer != null) {
			textCrackedServer = null;
		}

		textPremiumServer = plugin.getConfig().getStringList("Plugin.Servers.premium");
		textCrackedServer= plugin.getConfig().getStringList("Plugin.Servers.cracked");
	}

	@Contract(pure = true)
	private void checkServer() {
		if (!textPremiumServer.isEmpty()) {
			for (String premium: textPremiumServer) {
				ServerInfo target = getServerInfo(premium);
				if (target != null) {
					new Thread(new PingedServer(plugin, this, target, ServerData.PREMIUM)).start();
				} else {
					if (!failed.contains(premium)) {
						failed.add(premium);
					}

					plugin.getFastLoginLogger().logger(Logger.ERROR, getClass().getName(), "The server name [" +premium+ "] is not correct.");
					plugin.getCommonUsage().sendConsoleMessage("{prefix} &4&lThe server name &8[&f" + premium +
							"&8] &c&lis not correct.");
				}
			}
		}
		if (!textCrackedServer.isEmpty()) {
			for (String cracked: textCrackedServer) {
				ServerInfo target = getServerInfo(cracked);
				if (target != null) {
					new Thread(new PingedServer(plugin, this, target, ServerData.CRACKED)).start();
				} else {
					if (!failed.contains(cracked)) {
						failed.add(cracked);
					}

					plugin.getFastLoginLogger().logger(Logger.ERROR, getClass().getName(), "The server name [" +cracked+ "] is not correct.");
					plugin.getCommonUsage().sendConsoleMessage("{prefix} &4&lThe server name &8[&f" + cracked +
							"&8] &c&lis not correct.");
				}
			}
		}
		// Set once the first pass has started its ping threads, which may still be running.
		if (!startSystem) {
			startSystem = true;
		}
	}
}
