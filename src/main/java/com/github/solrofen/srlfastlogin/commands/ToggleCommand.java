/*
 * Lets a player flip their own stored login-premium flag by running the command with no arguments.
 * The checks run in this order: permission, blacklisted server, cooldown, semi-premium mode. A
 * failing check returns before the cooldown is set. On success the flag is toggled, the player is
 * told the new state, and a kick three seconds later is queued if the setting allows it. A
 * cooldown from the config then applies. Console senders only get a refusal message.
 */
package com.github.solrofen.srlfastlogin.commands;

import com.github.solrofen.srlfastlogin.MClass;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ToggleCommand extends Command {

    public ToggleCommand(String cmd, MClass plugin) {
        super(cmd);
        this.plugin = plugin;
    }

    /**
     * The plugin reference is assigned once in the constructor and gives access to the config,
     * messages, data and scheduler.
     */
    private MClass plugin;
    public synchronized void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;

            if (!player.hasPermission(plugin.getConfig().getString("Commands.PremiumToggleMode.node"))) {
                plugin.getCommonUsage().sendMessage(sender, "Normal.inGame.notHavePermissions");
                return;
            }
            if (plugin.getCommonUsage().checkBlacklistServer(player)) {
                plugin.getCommonUsage().sendMessage(sender, "Normal.inGame.isNotAvailableOnThisServer", "%SERVER%:"+player.getServer().getInfo().getName());
                return;
            }
            if (plugin.getCountdown().containKey(player.getUniqueId())) {
                plugin.getCommonUsage().sendMessage(sender, "Normal.inGame.commandCountdown", "%SECOND%:" + plugin.getCountdown().getCountdown(player.getUniqueId()));
                return;
            }

            if (plugin.getCommonUsage().semiPremiumMode()) {
                plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.premiumLoginIsRequired");
                return;
            }

            // Only the bare command toggles. Any argument shows the usage, but the cooldown below
            // still starts.
            if (args.length <= 0) {
                // The UUID is resolved from the player's own pending connection and name. Null
                // ends the call with accountIsInvalid and no cooldown.
                UUID uuid = plugin.getCommonUsage().getUniqueIdPlayer(player.getPendingConnection(), player.getName());

                if (uuid == null) {
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.accountIsInvalid", "%SEARCHED-NAME%:" + player.getName());
                    return;
                }

                plugin.getDataManager().togglePremiumMode(uuid);
                // statusB is read after the toggle and captured by the task below, so the kick
                // text reflects the value at toggle time.
                Boolean statusB = plugin.getDataManager().getLoginPremium(uuid);
                String statusName = statusB.toString().replace("true", "enable").replace("false", "disable");

                plugin.getCommonUsage().sendMessage(player, "Commands.TogglePremiumMode."+statusName);

                // Here the kick setting is checked before scheduling, so a reload during the
                // three-second wait does not cancel a kick that is already queued.
                if (plugin.getCommonUsage().quitPlayerChangerLoginMode()) {
                    plugin.getProxy().getScheduler().schedule(plugin, () -> {

                        String results = "";

                        // "Others" entries are parsed as VAR:BOOL:TEXT, and each needs at least
                        // three colon-separated parts. The last %LOGIN-STATUS% entry whose BOOL
                        // matches statusB supplies the text, or the text stays empty if none
                        // matches.
                        for (String checker: plugin.getLang().getStringList("Others")) {
                            String var = checker.split(":")[0];
                            String bol = checker.split(":")[1];
                            String value = checker.split(":")[2];
                            if (var.equalsIgnoreCase("%LOGIN-STATUS%")) {
                                if (bol.equalsIgnoreCase(statusB.toString())) {
                                    results = value;
                                }
                            }
                        }
                        player.disconnect(plugin.getCommonUsage().color(plugin.getCommonUsage().listToString("Normal.outGame.kickedToLoadYourNewLogin", "%LOGIN-STATUS%:"+results)));
                    }, 3, TimeUnit.SECONDS);
                }
            }else {
                plugin.getCommonUsage().sendMessage(player, "Commands.TogglePremiumMode.usage");
            }

            plugin.getCountdown().addCountdown(player.getUniqueId(), plugin.getConfig().getInt("Commands.PremiumToggleMode.countdown"));
        }else {
            plugin.getCommonUsage().sendMessage(sender, "Normal.console.noConsoleExecutor");
        }
    }
}
