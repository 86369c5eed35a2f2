/*
 * Builds and runs a StandInProxy in a fresh directory for each test class and keeps everything it
 * prints, line by line, for tests to search. The order of setup matters. The constructor wipes the
 * directory, refreshes the web data and opens the two default backends. config and server change
 * state before start, which writes config.yml and servers.txt, copies the jars, starts the web
 * service and then the proxy. Tests take a mark, which is the count of lines so far, type console
 * lines and wait for text printed after that mark.
 */
package com.github.solrofen.srlfastlogin;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import standin.Backend;
import standin.StandInProxy;
import standin.WebApi;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the stand-in proxy in the test JVM with the packaged plug-in in plugins/, the web stand-in
 * on 127.0.0.1:443 and backends for premium-1 and cracked-1; collects every printed line.
 */
final class ProxyHarness {
    static final String PREMIUM_ALEX_UUID = "1f2e3d4c-5b6a-4798-8a7b-6c5d4e3f2a1b";
    static final File WEB = new File("target/it-web");
    /**
     * Read when the class loads, so stubs.dir must be set; otherwise new File(null) throws a
     * NullPointerException.
     */
    private static final File STUBS = new File(System.getProperty("stubs.dir"));

    final File directory;
    final File dataFolder;
    /**
     * Synchronized because the proxy's threads append through LineCollector while tests read;
     * readers still lock it around subList iteration.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final List<ServerSocket> backends = new ArrayList<>();
    private final List<String> servers = new ArrayList<>();
    /**
     * Defaults to true, so the SkinsRestorer jar is copied unless withoutSkinsRestorer runs before
     * start.
     */
    private boolean skinsRestorer = true;
    private String config;
    private HttpsServer web;
    private StandInProxy proxy;

    ProxyHarness(String name) throws IOException {
        directory = new File("target/it/" + name);
        dataFolder = new File(directory, "plugins/SrL-FastLogin");
        if (directory.exists()) {
            try (Stream<Path> paths = Files.walk(directory.toPath())) {
                // Reverse order deletes children before their folders, so each directory is empty
                // when its own delete runs.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(dataFolder.toPath());
        Files.createDirectories(WEB.toPath());
        // The shared WEB folder is overwritten every time, so each test class starts from the same
        // profile and resource data.
        for (String data : new String[]{"profiles.txt", "resources.txt"})
            Files.copy(new File(STUBS, "web/" + data).toPath(), new File(WEB, data).toPath(), StandardCopyOption.REPLACE_EXISTING);
        config = new String(Files.readAllBytes(new File("src/main/resources/config.yml").toPath()), StandardCharsets.UTF_8);
        // A port already in use surfaces as an IllegalStateException from server.
        server("premium-1", 25571, true);
        server("cracked-1", 25572, true);
    }

    /** Replaces text in the default config.yml before the start. */
    ProxyHarness config(String text, String replacement) {
        // Fails when the text is absent, so a changed default config cannot quietly leave a
        // setting as it was.
        if (!config.contains(text)) fail("config.yml has no " + text);
        config = config.replace(text, replacement);
        return this;
    }

    /** Replaces text in the running plug-in's config.yml and reloads it with the main command. */
    void reconfigure(String text, String replacement) throws Exception {
        Path file = new File(dataFolder, "config.yml").toPath();
        // Reads the file on disk, not the builder's text, so changes from earlier reconfigure
        // calls are kept.
        String current = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        if (!current.contains(text)) fail("config.yml has no " + text);
        Files.write(file, current.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        // The mark comes before the reload, so only this reload's confirmation ends the wait.
        int mark = mark();
        type("fastlogin reload");
        await(mark, "The configuration was reloaded.");
    }

    /** A server of the proxy, with a backend when it is reachable. */
    ProxyHarness server(String name, int port, boolean reachable) {
        // Each entry becomes one line of servers.txt; an unreachable server is listed with nothing
        // listening on its port.
        servers.add(name + " 127.0.0.1:" + port);
        if (reachable) {
            try {
                backends.add(Backend.open(port));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    /** Stops the backend on the port, so that its server no longer answers a ping. */
    void stopBackend(int port) throws IOException {
        for (ServerSocket backend : backends) {
            // Closes every backend on that port; the server stays listed but stops answering.
            if (backend.getLocalPort() == port) backend.close();
        }
    }

    ProxyHarness withoutSkinsRestorer() {
        skinsRestorer = false;
        return this;
    }

    ProxyHarness start() throws Exception {
        Files.write(new File(dataFolder, "config.yml").toPath(), config.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(directory, "servers.txt").toPath(), servers);
        File plugins = new File(directory, "plugins");
        // The copy has no replace option, so start can run only once for each directory the
        // constructor wiped.
        Files.copy(new File(System.getProperty("plugin.jar")).toPath(), new File(plugins, "SrL-FastLogin.jar").toPath());
        if (skinsRestorer)
            Files.copy(new File(System.getProperty("skinsrestorer.jar")).toPath(), new File(plugins, "SkinsRestorer.jar").toPath());
        // The web service runs before the proxy starts, so the first lookups and the update check
        // can reach it.
        startWeb();
        // An autoflushing UTF-8 stream, so printed text reaches LineCollector as it is written.
        proxy = new StandInProxy(directory, new PrintStream(new LineCollector(), true, "UTF-8"));
        proxy.start();
        return this;
    }

    void startWeb() throws Exception {
        // Restarting replaces the field, so stopWeb stops the latest instance.
        web = WebApi.start(WEB, 443);
    }

    void stopWeb() {
        web.stop(0);
    }

    void stop() {
        proxy.end();
        stopWeb();
        for (ServerSocket backend : backends) {
            try {
                backend.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    /** Types a line into the proxy's console. */
    void type(String line) {
        proxy.handle(line);
    }

    int mark() {
        return lines.size();
    }

    /** Waits up to ten seconds for a line, printed after the mark, that contains the text. */
    String await(int mark, String text) throws InterruptedException {
        return await(mark, text, 10);
    }

    String await(int mark, String text, int seconds) throws InterruptedException {
        // Polls every 100 ms, so seconds times 10 rounds: the default of ten seconds gives 100
        // checks.
        for (int i = 0; i < seconds * 10; i++) {
            synchronized (lines) {
                for (String line : lines.subList(mark, lines.size())) {
                    if (line.contains(text)) return line;
                }
            }
            Thread.sleep(100);
        }
        // fail always throws; its generic return type lets it stand as the result, and the message
        // lists every line after the mark.
        return fail("No line with \"" + text + "\" in:\n" + String.join("\n", lines.subList(mark, lines.size())));
    }

    String await(String text) throws InterruptedException {
        // Searches from the first line ever printed, so it also finds lines printed before the
        // caller acted.
        return await(0, text);
    }

    long count(int mark, String text) {
        synchronized (lines) {
            // Counts exactly equal lines, unlike await, which matches substrings.
            return lines.subList(mark, lines.size()).stream().filter(line -> line.equals(text)).count();
        }
    }

    File record(String uuid) {
        return new File(dataFolder, "DevBuild/DataPlayer/" + uuid + ".yml");
    }

    /** Writes a player's record as the plug-in does, with the given login. */
    void writeRecord(String uuid, boolean loginPremium) throws IOException {
        Files.createDirectories(record(uuid).getParentFile().toPath());
        // Writes the two lines of the plug-in's record form and overwrites any existing record.
        Files.write(record(uuid).toPath(), Arrays.asList("UniqueId: " + uuid, "LoginPremium: " + loginPremium));
    }

    /** Splits what the proxy prints into lines, echoed to the test's output. */
    private final class LineCollector extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            // Bytes are buffered and decoded only at a newline, so multi-byte UTF-8 characters are
            // never split, and text with no final newline is never added.
            if (b != '\n') {
                line.write(b);
                return;
            }
            String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
            line.reset();
            System.out.println(text);
            lines.add(text);
        }
    }
}
