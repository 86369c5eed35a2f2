/*
 * Integration tests for start-up, the timed server scan and the update check. The proxy's config
 * lists cracked-down, a server with no backend, and ghost, a name with no server entry. The
 * early-join test runs first, before any scan has finished. The backend-failure test runs last,
 * because it closes cracked-1's backend, which the other tests rely on.
 */
package com.github.solrofen.srlfastlogin;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 1, 2, 3 and 12: the start with SkinsRestorer, the timed server scan and the update check. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartIT {
    private static ProxyHarness proxy;

    @BeforeAll
    static void start() throws Exception {
        // The replacement adds cracked-down and ghost after cracked-1 in the config's list; only
        // cracked-down is registered as a server, and it has no listener.
        proxy = new ProxyHarness("start")
                .config("      - cracked-1\n", "      - cracked-1\n      - cracked-down\n      - ghost\n")
                .server("cracked-down", 25573, false)
                .start();
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    @Test
    @Order(1)
    void aJoinBeforeTheFirstScanIsRefused() throws Exception {
        int mark = proxy.mark();
        proxy.type("join EarlyEve");
        proxy.await(mark, "EarlyEve was kicked: The proxy is still starting");
    }

    @Test
    void startPrintsTheBannerCopiesTheLangFileAndRegistersTheCommands() throws Exception {
        assertTrue(proxy.await("SkinsRestorer Compatibility").endsWith("true"));
        assertTrue(proxy.await("Use the UUID provided by Mojang").endsWith("true"));
        proxy.await("successfully started and activated");
        assertTrue(new File(proxy.dataFolder, "lang.yml").isFile());
        int mark = proxy.mark();
        proxy.type("fastlogin");
        proxy.await(mark, "Usage: /fastlogin <reload|premium <status|toggle> <name>>");
        proxy.type("premiumlogin");
        proxy.await(mark, "This command can only be used by a player.");
    }

    @Test
    void theScanReportsUnknownNamesAndRoutesToAReachableServer() throws Exception {
        proxy.await("The server name [ghost] is not correct.");
        // The ghost report shows a scan has run; the pause gives it time to finish before the
        // join.
        Thread.sleep(1000);
        int mark = proxy.mark();
        proxy.type("join CrackedCarl");
        proxy.await(mark, "A petition has been initiated ha mojang to the name of [CrackedCarl]");
        proxy.await(mark, "CrackedCarl joined cracked-1 ");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aServerThatAnsweredSeveralScansLeavesItsPoolWhenItFails() throws Exception {
        String scan = "The server name [ghost] is not correct.";
        proxy.await(scan);
        int mark = proxy.mark();
        // The first wait may match an older report; this one waits up to 60 seconds for a new one,
        // so at least two scans have run before the backend closes.
        proxy.await(mark, scan, 60);
        Thread.sleep(2000);
        proxy.stopBackend(25572);
        mark = proxy.mark();
        // One more scan after closing cracked-1's backend leaves no reachable server, so the next
        // join is refused.
        proxy.await(mark, scan, 60);
        Thread.sleep(2000);
        proxy.type("join CrackedCid");
        proxy.await(mark, "CrackedCid was kicked: No server is available.");
    }

    @Test
    void theUpdateCheckNamesTheNewerVersion() throws Exception {
        proxy.await("An update was found! New version: 1.0.1 download: https://www.spigotmc.org/resources/61475/");
    }
}
