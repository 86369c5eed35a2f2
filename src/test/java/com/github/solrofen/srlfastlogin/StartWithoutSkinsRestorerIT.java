package com.github.solrofen.srlfastlogin;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 1, 2, 7, 11 and 12 on a start without SkinsRestorer, with one scan at start, an unreachable
 * premium pool, old logs removed and no newer version.
 */
class StartWithoutSkinsRestorerIT {
    private static ProxyHarness proxy;

    @BeforeAll
    static void start() throws Exception {
        // Each config call swaps one text for another: the server connection check is turned off,
        // the premium pool points at premium-down and log removal at start is turned on.
        proxy = new ProxyHarness("no-skinsrestorer")
                .withoutSkinsRestorer()
                .config("checkServerConnection: true", "checkServerConnection: false")
                .config("      - premium-1\n", "      - premium-down\n")
                .config("removeOldLogsStartup: false", "removeOldLogsStartup: true")
                .server("premium-down", 25574, false);
        // The old log is seeded before start because logs are removed at start; the second test
        // checks that neither this file nor a .gz of it is left.
        Files.createDirectories(new File(proxy.dataFolder, "logs").toPath());
        Files.write(new File(proxy.dataFolder, "logs/2020-01-01.log").toPath(), Collections.singletonList("an old line"));
        Files.write(new File(ProxyHarness.WEB, "resources.txt").toPath(), Collections.singletonList("61475 1.0.0"));
        proxy.start();
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    @Test
    void startEnablesWithoutSkinsRestorerAndFindsNoUpdate() throws Exception {
        assertTrue(proxy.await("SkinsRestorer Compatibility").endsWith("false"));
        proxy.await("There are no recent updates.");
        proxy.await("successfully started and activated");
    }

    @Test
    void earlierLogsAreDeletedAtStart() throws Exception {
        proxy.await("successfully started and activated");
        assertFalse(new File(proxy.dataFolder, "logs/2020-01-01.log").exists());
        assertFalse(new File(proxy.dataFolder, "logs/2020-01-01.log.gz").exists());
    }

    @Test
    void anEmptyPoolRefusesThePlayerNamingTheFailedServers() throws Exception {
        int mark = proxy.mark();
        proxy.type("join CrackedCora");
        proxy.await(mark, "CrackedCora was kicked: No server is available. Failed servers: premium-down");
    }
}
