package com.github.solrofen.srlfastlogin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Asks Spigot's update API for the latest version of a resource and compares it with the
 * plug-in's own version.
 */
public class SpigotUpdater {
    private final Plugin plugin;
    private final int resourceId;
    private String newVersion;

    public SpigotUpdater(Plugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
        this.newVersion = plugin.getDescription().getVersion();
    }

    /**
     * True when the resource's latest version differs from the running one.
     */
    public boolean checkForUpdates() throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.spigotmc.org/legacy/update.php?resource=" + resourceId).openConnection();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            newVersion = reader.readLine();
        }
        return !plugin.getDescription().getVersion().equals(newVersion);
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getResourceURL() {
        return "https://www.spigotmc.org/resources/" + resourceId + "/";
    }
}
