/*
 * Decides how a login marked premium is authenticated, running at highest priority after other
 * listeners. A premium login switches to online mode and fires UniqueIdModifyEvent when
 * semi-premium mode is on or the data manager records the UUID as a premium login. Otherwise the
 * connection is forced to offline mode, and players with no data file, or stored as non-premium,
 * get two delayed messages on their own threads. Every uncancelled event ends with a console line
 * naming the player.
 */
package com.github.solrofen.srlfastlogin.listener;

import com.github.solrofen.srlfastlogin.MClass;
import com.github.solrofen.srlfastlogin.events.TogglePremiumModeEvent;
import com.github.solrofen.srlfastlogin.events.UniqueIdModifyEvent;
import com.github.solrofen.srlfastlogin.utils.scheduler.MsgSender;

import java.io.File;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.jetbrains.annotations.NotNull;

public class TogglePremiumMode implements Listener {

	private final MClass plugin;

	public TogglePremiumMode(MClass plugin) {
		this.plugin = plugin;
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onTogglePremiumMode(@NotNull TogglePremiumModeEvent event) {

		if (event.isCancelled()) return;

		// Turns the flag into a message key suffix: true gives "premiumPlayerInput", so the final
		// console key becomes Normal.console.premiumPlayerInput.
		String resultSender = event.isPremium().toString().replace("true", "premiumPlayerInput").
				replace("false", "crackedPlayerInput");

		if (plugin.getCommonUsage().isDebugMode()) {
			plugin.getCommonUsage().sendConsoleMessage("{debug} &7[&3" + event.getConnection().getName() + "&7] " + event.toString());
		}

		if (event.isPremium()) {
			if (plugin.getCommonUsage().semiPremiumMode()) {
				// Online mode is set before UniqueIdModifyEvent is fired, so that listener sees
				// the connection already switched.
				event.getConnection().setOnlineMode(true);

				plugin.getProxy().getPluginManager().callEvent(new UniqueIdModifyEvent(event.getConnection()));
				// Each MsgSender runs on its own new thread with the configured Plugin.timeLapse,
				// so this handler returns without waiting for the message.
				new Thread(new MsgSender(plugin, event.getConnection(),
						"Normal.inGame.logInCrackedOrPremium.premium", "", plugin.getConfig().getInt("Plugin.timeLapse"))).start();
			} else {
				if (plugin.getDataManager().getLoginPremium(event.getUniqueId())) {
					event.getConnection().setOnlineMode(true);

					plugin.getProxy().getPluginManager().callEvent(new UniqueIdModifyEvent(event.getConnection()));
					new Thread(new MsgSender(plugin, event.getConnection(),
							"Normal.inGame.logInCrackedOrPremium.premium", "", plugin.getConfig().getInt("Plugin.timeLapse"))).start();
				} else {
					final File folder = new File(plugin.getDataFolder() + "/DevBuild/DataPlayer/");
					final File proxiedPlayerFile = new File(folder, String.format("%s.yml", event.getUniqueId().toString()));
					// The message pair goes out when no data file exists for the UUID, or when the
					// UUID is stored with premium login off. Offline mode is set whether or not
					// the messages are sent.
					if (!proxiedPlayerFile.exists() || (plugin.getDataManager().containUniqueId(event.getUniqueId()) &&
							!plugin.getDataManager().getLoginPremium(event.getUniqueId()))) {
						new Thread(new MsgSender(plugin, event.getConnection(),
								"Normal.inGame.newNonPremiumEntry", "", plugin.getConfig().getInt("Plugin.timeLapse"))).start();
						new Thread(new MsgSender(plugin, event.getConnection(),
								"Normal.inGame.logInCrackedOrPremium.cracked", "", plugin.getConfig().getInt("Plugin.timeLapse"))).start();
					}

					event.getConnection().setOnlineMode(false);
				}
			}
		}
		plugin.getCommonUsage().sendMessage(plugin.getProxy().getConsole(), String.format("Normal.console.%s", resultSender), 
				"%USERNAME%:" + event.getConnection().getName());
	}
}
