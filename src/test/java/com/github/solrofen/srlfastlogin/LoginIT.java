/*
 * Integration tests for premium detection, UUID choice, routing and refusal of joins, on one
 * shared proxy started with the server check off. Each test marks the output, joins a name and
 * waits for the lines the proxy prints for that player. Config and service changes are undone in
 * finally blocks, so other tests see the defaults.
 */
package com.github.solrofen.srlfastlogin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 4 to 8 and 13: premium detection, UUID, skin, routing, disconnect and debug lines. */
class LoginIT {
    private static ProxyHarness proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = new ProxyHarness("login")
                .config("checkServerConnection: true", "checkServerConnection: false")
                .config("timeLapse: 3", "timeLapse: 1")
                .start();
        proxy.await("successfully started and activated");
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    /**
     * Builds the usual offline-mode UUID from the name: a name-based UUID of the UTF-8 bytes of
     * OfflinePlayer: followed by the name. The expected join lines therefore need no constants.
     */
    private static String offlineUniqueId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void anUnknownNameJoinsTheCrackedPoolInOfflineModeWithItsSkin() throws Exception {
        int mark = proxy.mark();
        proxy.type("join CrackedDan");
        proxy.await(mark, "CrackedDan is not a premium account.");
        proxy.await(mark, "Skin of CrackedDan set to CrackedDan");
        proxy.await(mark, "CrackedDan joined cracked-1 uuid=" + offlineUniqueId("CrackedDan") + " online-mode=false");
    }

    @Test
    void aPremiumNameSeenFirstGetsARecordAndStaysOffline() throws Exception {
        int mark = proxy.mark();
        proxy.type("join PremiumAlex");
        proxy.await(mark, "PremiumAlex is a premium account.");
        proxy.await(mark, "PremiumAlex joined cracked-1 uuid=" + offlineUniqueId("PremiumAlex") + " online-mode=false");
        // The first join of a premium name writes a two-line record: the account's UUID from the
        // lookup and LoginPremium false. That is why this join stays offline.
        assertEquals(Arrays.asList("UniqueId: " + ProxyHarness.PREMIUM_ALEX_UUID, "LoginPremium: false"),
                Files.readAllLines(proxy.record(ProxyHarness.PREMIUM_ALEX_UUID).toPath()));
        proxy.await(mark, "PremiumAlex> Your name belongs to a premium account: use /premiumlogin to log in with it.");
        proxy.await(mark, "PremiumAlex> You logged in without premium authentication.");
    }

    @Test
    void aRecordWithPremiumLoginIsReadAfterTheCachedOneWasDroppedOnQuit() throws Exception {
        String uuid = "9e8d7c6b-5a4f-43e2-a1b0-c9d8e7f6a5b4";
        int mark = proxy.mark();
        proxy.type("join PremiumKai");
        proxy.await(mark, "PremiumKai joined cracked-1");
        // Quitting lets the plug-in drop what it held for the player, so the record written next
        // must be read from disk at the next join.
        proxy.type("quit PremiumKai");
        proxy.writeRecord(uuid, true);
        mark = proxy.mark();
        proxy.type("join PremiumKai");
        proxy.await(mark, "PremiumKai joined premium-1 uuid=" + uuid + " online-mode=true");
        proxy.await(mark, "PremiumKai> You logged in with your premium account.");
    }

    @Test
    void theOfflineUniqueIdReplacesMojangsWhenConfigured() throws Exception {
        String uuid = "5a4b3c2d-1e0f-4a9b-8c7d-6e5f4a3b2c1d";
        proxy.writeRecord(uuid, true);
        proxy.reconfigure("doNotUseMojangUUID: false", "doNotUseMojangUUID: true");
        try {
            int mark = proxy.mark();
            proxy.type("join PremiumMaya");
            // With doNotUseMojangUUID on, the join is still online but carries the offline UUID
            // instead of the record's.
            proxy.await(mark, "PremiumMaya joined premium-1 uuid=" + offlineUniqueId("PremiumMaya") + " online-mode=true");
        } finally {
            proxy.reconfigure("doNotUseMojangUUID: true", "doNotUseMojangUUID: false");
        }
    }

    @Test
    void semiPremiumModeSendsEveryPremiumNameOnlineWithoutARecord() throws Exception {
        proxy.reconfigure("semiPremiumMode: false", "semiPremiumMode: true");
        try {
            int mark = proxy.mark();
            proxy.type("join PremiumLuna");
            proxy.await(mark, "PremiumLuna joined premium-1 uuid=7c6b5a4f-3e2d-41c0-b9a8-f7e6d5c4b3a2 online-mode=true");
            // Semi premium mode sends the name online without creating a record.
            assertFalse(proxy.record("7c6b5a4f-3e2d-41c0-b9a8-f7e6d5c4b3a2").exists());
        } finally {
            proxy.reconfigure("semiPremiumMode: true", "semiPremiumMode: false");
        }
    }

    @Test
    void aPlayerIsRefusedWhileTheLookupServiceIsDown() throws Exception {
        // The web service is restarted in finally, so later joins can look names up again.
        proxy.stopWeb();
        try {
            int mark = proxy.mark();
            proxy.type("join PremiumNoah");
            proxy.await(mark, "PremiumNoah was kicked: The account servers cannot be reached, try again later.");
        } finally {
            proxy.startWeb();
        }
    }

    @Test
    void debugModePrintsTheDebugLines() throws Exception {
        proxy.reconfigure("debugMode: false", "debugMode: true");
        try {
            int mark = proxy.mark();
            proxy.type("join CrackedDebby");
            // The debug line must also start with the plug-in's prefix.
            assertTrue(proxy.await(mark, "[DEBUG] - [CrackedDebby] PreLoginEvent").startsWith("[SrL-FastLogin]"));
            proxy.await(mark, "[DEBUG] - [CrackedDebby] TogglePremiumModeEvent");
        } finally {
            proxy.reconfigure("debugMode: true", "debugMode: false");
        }
    }
}
