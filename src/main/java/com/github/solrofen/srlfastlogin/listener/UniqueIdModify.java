/*
 * Replaces the UUID on a connection that TogglePremiumMode has just switched to online mode, but
 * only when the configuration says not to use the Mojang UUID. The handler is synchronized, so
 * concurrent logins rewrite their handlers one at a time. If the rewrite fails, the player is
 * disconnected with the configured outGame message.
 */
package com.github.solrofen.srlfastlogin.listener;

import com.github.solrofen.srlfastlogin.MClass;
import com.github.solrofen.srlfastlogin.events.UniqueIdModifyEvent;
import com.github.solrofen.srlfastlogin.utils.num.Logger;

import java.lang.reflect.Field;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.jetbrains.annotations.NotNull;

public class UniqueIdModify implements Listener {

	private final MClass plugin;

	public UniqueIdModify(MClass plugin) {
		this.plugin = plugin;
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public synchronized void onUniqueIdModify(@NotNull UniqueIdModifyEvent event) {

		if (event.isCancelled()) return;

		if (plugin.getCommonUsage().isDebugMode()) {
			plugin.getCommonUsage().sendConsoleMessage("{debug} &7[&3" + event.getConnection().getName() + "&7] " + event.toString());
		}

		if (plugin.getCommonUsage().doNotUseMojangUniqueId()) {
			// The cast assumes the connection is BungeeCord's InitialHandler, whose uniqueId field
			// is private with no setter, hence the reflective write after setAccessible.
			final InitialHandler handler = (InitialHandler) event.getConnection();
			try {
				// Overwrite the handler's private uniqueId field
				Field declaredField = InitialHandler.class.getDeclaredField("uniqueId");
				declaredField.setAccessible(true);
				declaredField.set(handler, plugin.getCommonUsage().bungeecordUniqueId(handler));
			} catch (IllegalAccessException | NullPointerException | NoSuchFieldException ex) {
				plugin.getFastLoginLogger().logger(Logger.ERROR, getClass().getName(),
						String.format("We had problems changing the UUID to the user: %s", handler.getName()));
				// Disconnecting keeps the login from going on with the UUID that could not be
				// replaced.
				event.getConnection().disconnect(plugin.getCommonUsage().
						color(plugin.getCommonUsage().listToString("Normal.outGame.fallenMojangServers")));
			}
		}
	}
}
