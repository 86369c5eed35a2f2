/*
 * Handles the proxy login step at lowest priority. It holds the login open with an intent and
 * fires UniqueIdModifyEvent for the connection. When SkinsRestorer was detected, it also makes
 * sure the player has a skin set. The intent is released in the finally block, so the login
 * resumes whether or not the skin calls fail.
 */
package com.github.solrofen.srlfastlogin.listener;

import com.github.solrofen.srlfastlogin.MClass;
import com.github.solrofen.srlfastlogin.events.UniqueIdModifyEvent;

import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.jetbrains.annotations.NotNull;

import skinsrestorer.bungee.SkinsRestorer;

public class Login implements Listener {
    private final MClass plugin;

    public Login(final MClass plugin){
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onLogin(@NotNull final LoginEvent event){

        if (event.isCancelled() || event.getConnection() == null)
            return;

        try {

            // Registering an intent makes the proxy wait for completeIntent before it finishes the
            // login, and the finally block below makes that call on every path.
            event.registerIntent(plugin);

            plugin.getProxy().getPluginManager().callEvent(new UniqueIdModifyEvent(event.getConnection()));

            if (plugin.skinRestorerDetected){

                String skinName = SkinsRestorer.getInstance().getSkinsRestorerBungeeAPI().
                        getSkinName(event.getConnection().getName());

                // With no stored skin, the player gets the skin of the account that has their own
                // name; otherwise the stored skin is applied again.
                if (skinName == null){

                    SkinsRestorer.getInstance().getSkinsRestorerBungeeAPI().
                            setSkin(event.getConnection().getName(),event.getConnection().
                                    getName());

                }else {

                    SkinsRestorer.getInstance().getSkinsRestorerBungeeAPI().
                            setSkin(event.getConnection().getName(),skinName);

                }

            }

        } catch (Exception e) {
            // A failed skin request (SkinRequestException) is only logged; the login still goes
            // ahead. It is caught as Exception so that Login loads without SkinsRestorer.
            e.printStackTrace();
        } finally {

            event.completeIntent(plugin);

        }
    }




}
