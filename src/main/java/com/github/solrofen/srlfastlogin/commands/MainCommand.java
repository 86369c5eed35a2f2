/*
 * Runs the proxy's staff command. A configured "reload" word reloads the configuration and the
 * random-server list. A configured "premium" word followed by "status" or "toggle" and a player
 * name reports or flips that player's stored login-premium flag. Player senders must pass
 * permission, blacklisted-server and cooldown checks first, and a cooldown is set once a call is
 * handled. Console senders skip those checks but have their own lookup rules. The same configured
 * alias lists drive both execute and onTabComplete. After a toggle, an online target is told of
 * the change and a kick is scheduled three seconds later, which runs only when the setting allows
 * it.
 */
package com.github.solrofen.srlfastlogin.commands;

import com.github.solrofen.srlfastlogin.MClass;
import com.github.solrofen.srlfastlogin.utils.num.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class MainCommand extends Command implements TabExecutor {
    private final MClass plugin;
    public MainCommand(String name, MClass plugin) {
        super(name);
        this.plugin = plugin;
    }

    /**
     * The method is synchronized, so concurrent runs of this command object happen one at a time.
     * The scheduled kick tasks run later on the scheduler, outside that lock.
     */
    public synchronized void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;
            // The permission node is read from the config on every call, so after a reload the new
            // node applies without registering the command again.
            if (!player.hasPermission(plugin.getConfig().getString("Commands.MainCommand.node"))) {
                plugin.getCommonUsage().sendMessage(player, "Normal.inGame.notHavePermissions");
                return;
            }
            if (plugin.getCommonUsage().checkBlacklistServer(player)) {
                plugin.getCommonUsage().sendMessage(player, "Normal.inGame.isNotAvailableOnThisServer", "%SERVER%:"+player.getServer().getInfo().getName());
                return;
            }
            // The cooldown check comes before any argument parsing, so even a bare usage call is
            // refused while a cooldown is running. An early return in any branch below skips the
            // cooldown set at the end of the method.
            if (plugin.getCountdown().containKey(player.getUniqueId())) {
                plugin.getCommonUsage().sendMessage(player, "Normal.inGame.commandCountdown", "%SECOND%:" + plugin.getCountdown().getCountdown(player.getUniqueId()));
                return;
            }
            if (args.length == 0) {
                plugin.getCommonUsage().sendMessage(player, "Commands.MainCommand.usage");
            } else if (args.length == 1) {
                // The first argument is lowercased and looked up in the configured alias list for
                // reload. The premium list is checked the same way.
                if (plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.reload.executor").contains(args[0].toLowerCase())) {
                    if (!player.hasPermission(plugin.getConfig().getString("Commands.MainCommand.arguments.reload.node"))) {
                        plugin.getCommonUsage().sendMessage(player, "Normal.inGame.notHavePermissions");
                        return;
                    }
                    plugin.getCommonUsage().sendMessage(player, "Commands.MainCommand.reload.start");
                    plugin.reloadConfiguration();
                    // The server list is reloaded only after the configuration, so it is rebuilt
                    // from the newly loaded settings.
                    plugin.getRandomServerConnected().reloadListServer();
                    plugin.getCommonUsage().sendMessage(player, "Commands.MainCommand.reload.end");
                } else if (plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.premium.executor").contains(args[0].toLowerCase())) {
                    // "premium" alone lacks an action and a name, so only the usage is shown. Any
                    // other single word sends nothing here but still starts the cooldown.
                    plugin.getCommonUsage().sendMessage(player, "Commands.MainCommand.usage");
                }
            }else if (args.length == 3) {
                // This is the form premium <status|toggle> <name>. A second word other than status
                // or toggle sends no message in this branch.
                if (plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.premium.executor").contains(args[0].toLowerCase())) {
                    if (args[1].equalsIgnoreCase("status")) {
                        if (!player.hasPermission(plugin.getConfig().getString("Commands.MainCommand.arguments.node.status"))) {
                            plugin.getCommonUsage().sendMessage(player, "Normal.inGame.notHavePermissions");
                            return;
                        }
                        // When semiPremiumMode reports true, both status and toggle are refused
                        // with the premiumLoginIsRequired message.
                        if (plugin.getCommonUsage().semiPremiumMode()) {
                            plugin.getCommonUsage().sendMessage(player, "Commands.MainCommand.premiumLoginIsRequired");
                            return;
                        }

                        // The typed name is resolved to a UUID, with the staff member's own
                        // pending connection passed along. A null result means the name could not
                        // be resolved, and the sender gets accountIsInvalid.
                        UUID uuid = plugin.getCommonUsage().getUniqueIdPlayer(player.getPendingConnection(), args[2]);

                        if (uuid == null) {
                            plugin.getCommonUsage().sendMessage(player, "Commands.MainCommand.accountIsInvalid", "%SEARCHED-NAME%:" + args[2]);
                            return;
                        }

                        // Only players with a stored record can be queried. An unknown UUID gets
                        // wrongSearch, which keeps the data calls below from running on missing
                        // records.
                        if (!plugin.getDataManager().containUniqueId(uuid)) {
                            plugin.getCommonUsage().sendMessage(player, "Commands.MainCommand.wrongSearch", "%SEARCHED-NAME%:" + args[2]);
                            return;
                        }
                        // The record of an offline player is not cached yet.
                        plugin.getDataManager().addKey(uuid);
                        Boolean statusB = plugin.getDataManager().getLoginPremium(uuid);
                        // The Boolean picks the message key suffix. For example, true becomes
                        // "Commands.MainCommand.status.enable" and false becomes
                        // "...status.disable". The "%USERNAME%:name" argument fills the
                        // placeholder with the name as typed.
                        plugin.getCommonUsage().sendMessage(player, "Commands.MainCommand.status." + statusB.toString().replace("true", "enable").replace("false", "disable"), "%USERNAME%:" + args[2]);
                        // Every successful lookup is logged at WARNING level with the staff
                        // member's name and the searched name.
                        plugin.getFastLoginLogger().logger(Logger.WARNING, "Staff movement ["+player.getName()+"] You have consulted data on: "+ args[2]);
                    }else if (args[1].equalsIgnoreCase("toggle")) {
                        if (!player.hasPermission(plugin.getConfig().getString("Commands.MainCommand.arguments.node.toggle"))) {
                            plugin.getCommonUsage().sendMessage(player, "Normal.inGame.notHavePermissions");
                            return;
                        }
                        if (plugin.getCommonUsage().semiPremiumMode()) {
                            plugin.getCommonUsage().sendMessage(player, "Commands.MainCommand.premiumLoginIsRequired");
                            return;
                        }

                        UUID uuid = plugin.getCommonUsage().getUniqueIdPlayer(player.getPendingConnection(), args[2]);

                        if (uuid == null) {
                            plugin.getCommonUsage().sendMessage(player, "Commands.MainCommand.accountIsInvalid", "%SEARCHED-NAME%:" + args[2]);
                            return;
                        }

                        if (!plugin.getDataManager().containUniqueId(uuid)) {
                            plugin.getCommonUsage().sendMessage(player, "Commands.MainCommand.wrongSearch", "%SEARCHED-NAME%:" + args[2]);
                            return;
                        }
                        // The record of an offline player is not cached yet.
                        plugin.getDataManager().addKey(uuid);
                        // The flag is toggled first and then read back, so the reply shows the new
                        // value. A stored true becomes false and selects
                        // "Commands.MainCommand.toggle.disable".
                        plugin.getDataManager().togglePremiumMode(uuid);
                        String status = plugin.getDataManager().getLoginPremium(uuid).toString().replace("true", "enable").replace("false", "disable");
                        plugin.getCommonUsage().sendMessage(player, "Commands.MainCommand.toggle."+status, "%USERNAME%:"+args[2]);

                        // The target is found online by exact name. They are told of the change at
                        // once, and the kick is queued only if they are connected.
                        if (plugin.getProxy().getPlayer(args[2]) != null) {
                            ProxiedPlayer dbPlayer = plugin.getProxy().getPlayer(args[2]);
                            plugin.getCommonUsage().sendMessage(dbPlayer, "Commands.TogglePremiumMode."+status);
                            // quitPlayerChangerLoginMode is checked when the task runs, three
                            // seconds later, not when it is scheduled. A reload in between
                            // therefore decides whether the kick happens.
                            plugin.getProxy().getScheduler().schedule(plugin, () -> {
                                if (plugin.getCommonUsage().quitPlayerChangerLoginMode()) {
                                    String results = "";
                                    // Each "Others" entry is split on ":" as VAR:BOOL:TEXT and
                                    // needs at least three parts. Only the third part is used as
                                    // the text. For example, "%LOGIN-STATUS%:true:Premium" with a
                                    // true flag gives "Premium". The last matching entry wins, and
                                    // results stays empty if none match.
                                    for (String checker: plugin.getLang().getStringList("Others")) {
                                        String var = checker.split(":")[0];
                                        String bol = checker.split(":")[1];
                                        String value = checker.split(":")[2];
                                        if (var.equalsIgnoreCase("%LOGIN-STATUS%")) {
                                            // The flag is read again when the task runs, so the
                                            // text reflects the stored value at kick time rather
                                            // than at toggle time.
                                            if (bol.equalsIgnoreCase(plugin.getDataManager().getLoginPremium(uuid).toString())) {
                                                results = value;
                                            }
                                        }
                                    }
                                    // The kick reason is built from the kickedToLoadYourNewLogin
                                    // list, with %LOGIN-STATUS% replaced, and then colored.
                                    // Disconnecting makes the target rejoin under the new login
                                    // mode.
                                    dbPlayer.disconnect(plugin.getCommonUsage().color(plugin.getCommonUsage().listToString("Normal.outGame.kickedToLoadYourNewLogin", "%LOGIN-STATUS%:"+results)));
                                }
                            }, 3, TimeUnit.SECONDS);
                        }
                        plugin.getFastLoginLogger().logger(Logger.WARNING, "Staff movement ["+player.getName()+"] The player's login details have changed: "+args[2]);
                    }
                }
            } else if (args[1] != null && plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.reload.executor").contains(args[0].toLowerCase())) {
                plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.reload.usage");
            } else if (args[1] != null && plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.premium.executor").contains(args[0].toLowerCase())) {
                if (args[1].equalsIgnoreCase("status")) {
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.status.usage");
                }else if (args[1].equalsIgnoreCase("toggle")) {
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.toggle.usage");
                }else {
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.status.usage");
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.toggle.usage");
                }
            } else {
                plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.usage");
            }

            // The cooldown length in seconds comes from the config. It is set only when the flow
            // reaches this line, that is, after a call that did not return early.
            plugin.getCountdown().addCountdown(player.getUniqueId(), plugin.getConfig().getInt("Commands.MainCommand.countdown"));
        } else {
            // The console branch has no permission, blacklist or cooldown checks.
            if (args.length == 0) {
                plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.usage");
            } else if (args.length == 1) {
                if (plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.reload.executor").contains(args[0].toLowerCase())) {
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.reload.start");
                    plugin.reloadConfiguration();
                    plugin.getRandomServerConnected().reloadListServer();
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.reload.end");
                } else if (plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.premium.executor").contains(args[0].toLowerCase())) {
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.usage");
                }
                else {
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.usage");
                }
            }else if (args.length == 3) {
                if (plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.premium.executor").contains(args[0].toLowerCase())) {
                    if (args[1].equalsIgnoreCase("status")) {
                        if (plugin.getCommonUsage().semiPremiumMode()) {
                            plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.premiumLoginIsRequired");
                            return;
                        }

                        // The console's status lookup needs the target to be online. An offline
                        // name is reported as accountIsInvalid even if a stored record exists.
                        ProxiedPlayer playerSearched = plugin.getProxy().getPlayer(args[2]);

                        if (playerSearched == null) {
                            plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.accountIsInvalid", "%SEARCHED-NAME%:" + args[2]);
                            return;
                        }

                        // The UUID is resolved from the target's own connection and exact name,
                        // not from the typed argument.
                        UUID uuid = plugin.getCommonUsage().getUniqueIdPlayer(playerSearched.getPendingConnection(), playerSearched.getName());

                        if (uuid == null) {
                            plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.accountIsInvalid", "%SEARCHED-NAME%:" + args[2]);
                            return;
                        }

                        if (!plugin.getDataManager().containUniqueId(uuid)) {
                            plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.wrongSearch", "%SEARCHED-NAME%:" + args[2]);
                            return;
                        }

                        // No addKey call comes before this read in the console status path.
                        Boolean statusB = plugin.getDataManager().getLoginPremium(uuid);
                        plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.status." + statusB.toString().replace("true", "enable").replace("false", "disable"), "%USERNAME%:" + args[2]);
                        plugin.getFastLoginLogger().logger(Logger.WARNING, "The console consulted player data: "+ args[2]);

                    }else if (args[1].equalsIgnoreCase("toggle")) {
                        if (plugin.getCommonUsage().semiPremiumMode()) {
                            plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.premiumLoginIsRequired");
                            return;
                        }
                        // The console has no connection of its own; the lookup uses the name alone, so none is handed in
                        UUID uuid = plugin.getCommonUsage().getUniqueIdPlayer(null, args[2]);

                        if (uuid == null) {
                            plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.accountIsInvalid", "%SEARCHED-NAME%:" + args[2]);
                            return;
                        }

                        if (!plugin.getDataManager().containUniqueId(uuid)) {
                            plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.wrongSearch", "%SEARCHED-NAME%:" + args[2]);
                            return;
                        }
                        // The record of an offline player is not cached yet.
                        plugin.getDataManager().addKey(uuid);

                        // The console toggle works like the player toggle. The flag is flipped,
                        // read back for the message key, and an online target gets the notice and
                        // a possibly kick task.
                        plugin.getDataManager().togglePremiumMode(uuid);
                        String status = plugin.getDataManager().getLoginPremium(uuid).toString().replace("true", "enable").replace("false", "disable");
                        plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.toggle."+status, "%USERNAME%:"+args[2]);

                        if (plugin.getProxy().getPlayer(args[2]) != null) {
                            ProxiedPlayer dbPlayer = plugin.getProxy().getPlayer(args[2]);
                            plugin.getCommonUsage().sendMessage(dbPlayer, "Commands.TogglePremiumMode."+status);
                            // As in the player path, the kick setting and the flag are read again
                            // when the task runs, three seconds later.
                            plugin.getProxy().getScheduler().schedule(plugin, () -> {
                                if (plugin.getCommonUsage().quitPlayerChangerLoginMode()) {
                                    String results = "";
                                    for (String checker: plugin.getLang().getStringList("Others")) {
                                        String var = checker.split(":")[0];
                                        String bol = checker.split(":")[1];
                                        String value = checker.split(":")[2];
                                        if (var.equalsIgnoreCase("%LOGIN-STATUS%")) {
                                            if (bol.equalsIgnoreCase(plugin.getDataManager().getLoginPremium(uuid).toString())) {
                                                results = value;
                                            }
                                        }
                                    }
                                    dbPlayer.disconnect(plugin.getCommonUsage().color(plugin.getCommonUsage().listToString("Normal.outGame.kickedToLoadYourNewLogin", "%LOGIN-STATUS%:"+results)));
                                }
                            }, 3, TimeUnit.SECONDS);
                        }
                        // Console changes are logged at WARNING level with the target name.
                        plugin.getFastLoginLogger().logger(Logger.WARNING, "The console changed the player's login form "+args[2]);
                    }else {
                        // An unknown action in the three-argument form gets both the status and
                        // toggle usage lines.
                        plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.status.usage");
                        plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.toggle.usage");
                    }
                }else {
                    // A first word that is not a premium alias gets the general usage.
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.usage");
                }
            } else if (args[1] != null && plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.reload.executor").contains(args[0].toLowerCase())) {
                plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.reload.usage");
            } else if (args[1] != null && plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.premium.executor").contains(args[0].toLowerCase())) {
                if (args[1].equalsIgnoreCase("status")) {
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.status.usage");
                }else if (args[1].equalsIgnoreCase("toggle")) {
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.toggle.usage");
                }else {
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.status.usage");
                    plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.toggle.usage");
                }
            } else {
                plugin.getCommonUsage().sendMessage(sender, "Commands.MainCommand.usage");
            }
        }
    }

    /**
     * Suggestions depend on the argument being typed. The first gets the reload and premium
     * aliases, the second gets status and toggle after a premium alias, and the third gets online
     * player names. Matching uses startsWith on the raw typed text, so it is case-sensitive. An
     * uppercase prefix finds no lowercased alias. Any other position returns an empty list.
     */
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {

        ArrayList<String> subCommands = new ArrayList<>();
        List<String> matches = new ArrayList<>();
        if (args.length == 1) {
            subCommands.addAll(plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.reload.executor"));
            subCommands.addAll(plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.premium.executor"));
            // For example, with aliases [reload, premium] and "pr" typed, the result is
            // ["premium"].
            matches = subCommands.stream().filter(val -> val.startsWith(args[0])).collect(Collectors.toList());
        }else if(args.length == 2) {
            if (plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.premium.executor").contains(args[0].toLowerCase())) {
                subCommands.add("status");
                subCommands.add("toggle");
                matches = subCommands.stream().filter(val -> val.startsWith(args[1])).collect(Collectors.toList());
            }
        }else if (args.length == 3) {
            if (plugin.getCommonUsage().toLowerCaseList("Commands.MainCommand.arguments.premium.executor").contains(args[0].toLowerCase())) {
                if (args[1].equalsIgnoreCase("status") || args[1].equalsIgnoreCase("toggle")) {
                    // All connected players are offered as names, whether or not they have a
                    // stored record.
                    for (ProxiedPlayer player : plugin.getProxy().getPlayers()) {
                        subCommands.add(player.getName());
                    }
                    matches = subCommands.stream().filter(val -> val.startsWith(args[2])).collect(Collectors.toList());
                }
            }
        }

        return matches;
    }
}
