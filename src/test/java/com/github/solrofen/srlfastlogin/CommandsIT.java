/*
 * Integration tests that drive one shared proxy through console lines and check printed replies,
 * player record files and the day's log. start turns the server check off, lowers timeLapse from 3
 * to 1 and plants an older-day log before the plug-in loads, so its handling at start can be
 * checked. Each test takes a mark before acting and searches only the lines printed after it.
 * Tests that change config.yml undo the change in finally blocks, because every test in the class
 * shares the proxy and its records.
 */
package com.github.solrofen.srlfastlogin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 9, 10 and 11: the toggle command, the main command and the log files. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsIT {
    private static final String LUNA_UUID = "7c6b5a4f-3e2d-41c0-b9a8-f7e6d5c4b3a2";
    private static ProxyHarness proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = new ProxyHarness("commands")
                .config("checkServerConnection: true", "checkServerConnection: false")
                .config("timeLapse: 3", "timeLapse: 1");
        File logs = new File(proxy.dataFolder, "logs");
        Files.createDirectories(logs.toPath());
        // The log is planted before start so the logger finds it when it is built; the last test
        // expects it gzipped and removed.
        Files.write(new File(logs, "2020-01-01.log").toPath(), Collections.singletonList("an old line"));
        proxy.start();
        // There is no mark before start, so this wait searches the whole output from the first
        // line.
        proxy.await("successfully started and activated");
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    /**
     * Reads the current day's log, named as the logger names it; callers run it after their
     * actions so the appended lines are included.
     */
    private static String todayLog() throws Exception {
        return new String(Files.readAllBytes(new File(proxy.dataFolder, "logs/" + LocalDate.now() + ".log").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void theToggleCommandSwitchesTheOwnLoginAndKicksForTheNextJoin() throws Exception {
        // The mark is taken before the join, so lines left by earlier tests cannot satisfy the
        // waits below.
        int mark = proxy.mark();
        proxy.type("join PremiumSteve");
        proxy.await(mark, "PremiumSteve joined cracked-1");
        proxy.type("perm PremiumSteve srlfastlogin.premiumlogin");
        proxy.type("as PremiumSteve premiumlogin");
        proxy.await(mark, "PremiumSteve> Your premium login is on.");
        // The record is read right after the reply, with no waiting, so the test relies on the
        // file being written before the message prints.
        assertTrue(Files.readAllLines(proxy.record("0a1b2c3d-4e5f-46a7-b8c9-d0e1f2a3b4c5").toPath()).contains("LoginPremium: true"));
        proxy.await(mark, "PremiumSteve was kicked: Join again to log in with your premium login.");
        // The second join must land on premium-1 with the record's UUID and online mode.
        proxy.type("join PremiumSteve");
        proxy.await(mark, "PremiumSteve joined premium-1 uuid=0a1b2c3d-4e5f-46a7-b8c9-d0e1f2a3b4c5 online-mode=true");
    }

    @Test
    void theToggleCommandRefusesAndItsCooldownFollowsItsOwnSetting() throws Exception {
        int mark = proxy.mark();
        proxy.type("join PremiumKai");
        proxy.type("join CrackedToby");
        proxy.await(mark, "CrackedToby joined");
        proxy.type("as PremiumKai premiumlogin");
        // Without the node the command is refused before the blacklist or mode checks are reached.
        proxy.await(mark, "PremiumKai> You do not have permission to do that.");
        proxy.type("perm PremiumKai srlfastlogin.premiumlogin");
        // The blacklist change is undone in finally, so later tests see the default list even if
        // the wait fails.
        proxy.reconfigure("blacklistServer: []", "blacklistServer: [cracked-1]");
        try {
            proxy.type("as PremiumKai premiumlogin");
            proxy.await(mark, "PremiumKai> This command is not available on the server cracked-1.");
        } finally {
            proxy.reconfigure("blacklistServer: [cracked-1]", "blacklistServer: []");
        }
        proxy.reconfigure("semiPremiumMode: false", "semiPremiumMode: true");
        try {
            proxy.type("as PremiumKai premiumlogin");
            proxy.await(mark, "PremiumKai> This is not available while every premium name logs in online.");
        } finally {
            proxy.reconfigure("semiPremiumMode: true", "semiPremiumMode: false");
        }
        proxy.type("perm CrackedToby srlfastlogin.premiumlogin");
        proxy.type("as CrackedToby premiumlogin");
        // This player holds the node but its name is not premium, so the refusal names the player.
        proxy.await(mark, "CrackedToby> CrackedToby is not a premium account.");
        proxy.type("as PremiumKai premiumlogin now");
        proxy.await(mark, "PremiumKai> Usage: /premiumlogin");
        proxy.type("as PremiumKai premiumlogin");
        // The pattern accepts 4 or 5 seconds, so the test does not depend on how much time passed
        // between the commands.
        assertTrue(proxy.await(mark, "PremiumKai> Wait ").matches("PremiumKai> Wait [45] seconds before using this command again."));
        // Typed on the console rather than as a player, so the player-only refusal is expected.
        proxy.type("premiumlogin");
        proxy.await(mark, "This command can only be used by a player.");
    }

    @Test
    @Order(1) // first, so the console's toggle runs with no player online
    void theMainCommandReadsAndTogglesTheRecordOfAnOfflineName() throws Exception {
        // The record is written before the status query, so it reports premium login on; the same
        // UUID is given for this name in LoginIT's online join.
        proxy.writeRecord(LUNA_UUID, true);
        int mark = proxy.mark();
        proxy.type("join CrackedStaff");
        proxy.await(mark, "CrackedStaff joined");
        proxy.type("perm CrackedStaff srlfastlogin.command");
        proxy.type("perm CrackedStaff srlfastlogin.command.premium.status");
        proxy.type("as CrackedStaff fastlogin premium status PremiumLuna");
        proxy.await(mark, "CrackedStaff> PremiumLuna logs in with premium login.");
        // After the quit no player is online, so the console toggle below changes only the stored
        // record.
        proxy.type("quit CrackedStaff");
        proxy.type("fastlogin premium toggle PremiumLuna");
        proxy.await(mark, "PremiumLuna now logs in without premium login.");
        assertTrue(Files.readAllLines(proxy.record(LUNA_UUID).toPath()).contains("LoginPremium: false"));
        String log = todayLog();
        // The staff query is logged with the player as source, and the console toggle as a
        // separate line; both go into the day's file.
        assertTrue(log.contains("Staff movement [CrackedStaff] You have consulted data on: PremiumLuna"), log);
        assertTrue(log.contains("The console changed the player's login form PremiumLuna"), log);
    }

    @Test
    void theMainCommandTellsAndKicksAnOnlineTarget() throws Exception {
        int mark = proxy.mark();
        proxy.type("join PremiumNoah");
        proxy.await(mark, "PremiumNoah joined cracked-1");
        // With the target online, the console toggle also messages the player and then kicks it.
        proxy.type("fastlogin premium toggle PremiumNoah");
        proxy.await(mark, "PremiumNoah now logs in with premium login.");
        proxy.await(mark, "PremiumNoah> Your premium login is on.");
        proxy.await(mark, "PremiumNoah was kicked: Join again to log in with your premium login.");
    }

    @Test
    void theMainCommandRefusesPlayersWithoutItsNodesOrOnABlacklistedServerAndHasACooldown() throws Exception {
        int mark = proxy.mark();
        proxy.type("join CrackedMo");
        proxy.await(mark, "CrackedMo joined cracked-1");
        proxy.type("as CrackedMo fastlogin");
        proxy.await(mark, "CrackedMo> You do not have permission to do that.");
        proxy.type("perm CrackedMo srlfastlogin.command");
        proxy.type("as CrackedMo fastlogin reload");
        proxy.type("as CrackedMo fastlogin premium status PremiumLuna");
        proxy.type("as CrackedMo fastlogin premium toggle PremiumLuna");
        // The refusals are not awaited one by one, so a fixed pause lets all of them print before
        // the exact count.
        Thread.sleep(500);
        // Four in all: the bare command before any node, then the three subcommands after the
        // node, since srlfastlogin.command alone allows none of them.
        assertEquals(4, proxy.count(mark, "CrackedMo> You do not have permission to do that."));
        proxy.reconfigure("blacklistServer: []", "blacklistServer: [cracked-1]");
        try {
            proxy.type("as CrackedMo fastlogin");
            proxy.await(mark, "CrackedMo> This command is not available on the server cracked-1.");
        } finally {
            proxy.reconfigure("blacklistServer: [cracked-1]", "blacklistServer: []");
        }
        proxy.type("as CrackedMo fastlogin");
        proxy.await(mark, "CrackedMo> Usage: /fastlogin");
        proxy.type("as CrackedMo fastlogin");
        // Repeating the command at once hits the cooldown; the pattern accepts 2 or 3 seconds.
        assertTrue(proxy.await(mark, "CrackedMo> Wait ").matches("CrackedMo> Wait [23] seconds before using this command again."));
    }

    @Test
    void theMainCommandRefusesUnknownNamesNamesWithoutARecordAndSemiPremiumMode() throws Exception {
        int mark = proxy.mark();
        proxy.type("join CrackedHost");
        proxy.await(mark, "CrackedHost joined");
        proxy.type("fastlogin premium toggle CrackedNobody");
        // The lookup does not know CrackedNobody, so it is refused as not premium.
        proxy.await(mark, "CrackedNobody is not a premium account.");
        proxy.type("fastlogin premium toggle PremiumMaya");
        // PremiumMaya is premium, but no test in this class writes its record.
        proxy.await(mark, "PremiumMaya has no record yet.");
        proxy.reconfigure("semiPremiumMode: false", "semiPremiumMode: true");
        try {
            proxy.type("fastlogin premium toggle PremiumLuna");
            proxy.await(mark, "This is not available while every premium name logs in online.");
        } finally {
            proxy.reconfigure("semiPremiumMode: true", "semiPremiumMode: false");
        }
    }

    @Test
    void theMainCommandShowsTheUsageOfPartialForms() throws Exception {
        int mark = proxy.mark();
        // Each partial form prints the usage of the deepest level it reached.
        proxy.type("fastlogin premium");
        proxy.await(mark, "Usage: /fastlogin <reload|premium <status|toggle> <name>>");
        proxy.type("fastlogin reload now");
        proxy.await(mark, "Usage: /fastlogin reload");
        proxy.type("fastlogin premium status");
        proxy.await(mark, "Usage: /fastlogin premium status <name>");
        proxy.type("fastlogin premium toggle");
        proxy.await(mark, "Usage: /fastlogin premium toggle <name>");
    }

    @Test
    void theMainCommandCompletesSubCommandsAndOnlineNames() throws Exception {
        int mark = proxy.mark();
        proxy.type("join CrackedTabby");
        proxy.await(mark, "CrackedTabby joined");
        // The trailing space asks for completions of the first argument.
        proxy.type("tab console fastlogin ");
        proxy.await(mark, "Completions: reload, premium");
        proxy.type("tab console fastlogin premium t");
        proxy.await(mark, "Completions: toggle");
        // The name argument completes from online players; the prefix narrows the list to the
        // player just joined.
        proxy.type("tab CrackedTabby fastlogin premium status CrackedTab");
        proxy.await(mark, "Completions: CrackedTabby");
    }

    @Test
    void reloadRereadsTheLangFileForAPlayerWithItsNode() throws Exception {
        File lang = new File(proxy.dataFolder, "lang.yml");
        String text = new String(Files.readAllBytes(lang.toPath()), StandardCharsets.UTF_8);
        // The lang file is changed on disk, so only a real reread can print the new text.
        Files.write(lang.toPath(), text.replace("The configuration was reloaded.", "Reloaded again.").getBytes(StandardCharsets.UTF_8));
        int mark = proxy.mark();
        proxy.type("join CrackedAdmin");
        proxy.await(mark, "CrackedAdmin joined");
        proxy.type("perm CrackedAdmin srlfastlogin.command");
        proxy.type("perm CrackedAdmin srlfastlogin.command.reload");
        try {
            proxy.type("as CrackedAdmin fastlogin reload");
            proxy.await(mark, "CrackedAdmin> Reloading the configuration...");
            proxy.await(mark, "CrackedAdmin> Reloaded again.");
        } finally {
            // The original text is restored and reloaded by the console even if the test failed,
            // and the wait confirms the default message is back for later tests.
            Files.write(lang.toPath(), text.getBytes(StandardCharsets.UTF_8));
            mark = proxy.mark();
            proxy.type("fastlogin reload");
            proxy.await(mark, "The configuration was reloaded.");
        }
    }

    @Test
    void theLogOfTheDayHasTheStartLineAndEarlierLogsAreCompressed() throws Exception {
        // The start banner line shows the log was written during start-up.
        assertTrue(todayLog().contains("SrL-FastLogin successfully started and activated"));
        // The planted older log must now exist only as its .gz copy.
        assertTrue(new File(proxy.dataFolder, "logs/2020-01-01.log.gz").isFile());
        assertFalse(new File(proxy.dataFolder, "logs/2020-01-01.log").exists());
    }
}
