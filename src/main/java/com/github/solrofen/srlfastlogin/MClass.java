/*
 * Starts and runs a BungeeCord proxy plugin. On enable it makes sure the data folder and the
 * default config.yml and lang.yml exist, builds the shared helpers, registers listeners and
 * commands, prints a startup summary, checks for updates and starts metrics. Listeners, commands
 * and helpers all get this instance and reach one another through its getters. The config and
 * language files are read on first request and cached, and reloadConfiguration restores missing
 * files and re-reads only the caches already loaded.
 */
package com.github.solrofen.srlfastlogin;

import com.github.solrofen.srlfastlogin.commands.MainCommand;
import com.github.solrofen.srlfastlogin.commands.ToggleCommand;
import com.github.solrofen.srlfastlogin.data.DataManager;
import com.github.solrofen.srlfastlogin.listener.Login;
import com.github.solrofen.srlfastlogin.listener.MojangVerify;
import com.github.solrofen.srlfastlogin.listener.NewPlayer;
import com.github.solrofen.srlfastlogin.listener.PlayerDisconnect;
import com.github.solrofen.srlfastlogin.listener.PreLogin;
import com.github.solrofen.srlfastlogin.listener.ServerConnect;
import com.github.solrofen.srlfastlogin.listener.TogglePremiumMode;
import com.github.solrofen.srlfastlogin.listener.UniqueIdModify;
import com.github.solrofen.srlfastlogin.utils.Countdown;
import com.github.solrofen.srlfastlogin.utils.RandomServerConnected;
import com.github.solrofen.srlfastlogin.utils.num.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.bstats.bungeecord.Metrics;

public class MClass extends Plugin {

    private CommonUsage commonUsage;
    private Countdown countdown;
    private RandomServerConnected randomServerConnected;
    private DataManager dataManager;
    private FastLoginLogger fastLoginLogger;
    /**
     * Assigned in onEnable, which must run before getConfig, getLang or reloadConfiguration read
     * these files.
     */
    private File configYML, langYAML;
    /**
     * Cached parsed YAML; null means not yet loaded, or the last load failed.
     */
    private Configuration config, lang;

    public String betaVersion = "B600";
    /**
     * Stays false until the final step of onEnable sets it.
     */
    public Boolean skinRestorerDetected = false;

    @Override
    public void onEnable() {
        // Both closing startup messages report time elapsed since this instant.
        long startTime = System.currentTimeMillis();
        configYML = new File(getDataFolder(), "config.yml");
        langYAML = new File(getDataFolder(), "lang.yml");
        // The error messages below are printed through commonUsage.
        commonUsage = new CommonUsage(this);
        // createDirectory makes only the last folder level; if it fails, the error is reported and
        // startup goes on.
        if (!getDataFolder().exists()) {
            try {
                Files.createDirectory(getDataFolder().toPath());
            } catch (IOException e) {
                getCommonUsage().sendConsoleMessage("%prefix% An error occurred when creating a directory: " + e.getMessage());
            }
        }
        // Copying only when the file is missing keeps a server owner's edits, and avoids
        // Files.copy failing on an existing target; the bundled resource has the same name as the
        // file.
        if (!configYML.exists()) {
            try (InputStream resource = getResourceAsStream(configYML.getName())) {
                Files.copy(resource, configYML.toPath());
            } catch (IOException e) {
                getCommonUsage().sendConsoleMessage("%prefix% An error occurred while trying to copy the following file: " + e.getMessage());
            }
        }
        if (!langYAML.exists()) {
            try (InputStream resource = getResourceAsStream(langYAML.getName())) {
                Files.copy(resource, langYAML.toPath());
            } catch (IOException e) {
                getCommonUsage().sendConsoleMessage("%prefix% An error occurred while trying to copy the following file: " + e.getMessage());
            }
        }

        // The welcome lines, listeners and commands below all reach these helpers through their
        // getters, so the helpers must be assigned before any of that runs.
        // RandomServerConnected may scan, and log, in its constructor.
        fastLoginLogger = new FastLoginLogger(this);
        countdown = new Countdown(this);
        randomServerConnected = new RandomServerConnected(this);
        dataManager = new DataManager(this);

        // Each listener is registered with this plugin as owner and gets this instance to reach
        // the shared helpers.
        getProxy().getPluginManager().registerListener(this, new TogglePremiumMode(this));
        getProxy().getPluginManager().registerListener(this, new MojangVerify(this));
        getProxy().getPluginManager().registerListener(this, new UniqueIdModify(this));
        getProxy().getPluginManager().registerListener(this, new Login(this));
        getProxy().getPluginManager().registerListener(this, new PreLogin(this));
        getProxy().getPluginManager().registerListener(this, new NewPlayer(this));
        getProxy().getPluginManager().registerListener(this, new ServerConnect(this));
        getProxy().getPluginManager().registerListener(this, new PlayerDisconnect(this));

        // Lines are queued here and printed together by sendWelcomeMessage once commands are
        // registered; booleanConvert turns each setting into display text.
        getCommonUsage().addWelcomeMessage("Quick start of premium", getCommonUsage().booleanConvert(getCommonUsage().semiPremiumMode()));
        getCommonUsage().addWelcomeMessage("Use the log system", getCommonUsage().booleanConvert(getCommonUsage().enableLogs()));
        getCommonUsage().addWelcomeMessage("Remove old logs startup", getCommonUsage().booleanConvert(getCommonUsage().removeOldLogsStartup()));
        getCommonUsage().addWelcomeMessage("Compress old logs", getCommonUsage().booleanConvert(getCommonUsage().compressOldLogs()));
        // Negated so this line shows enabled when the Mojang UUID is used, for example
        // doNotUseMojangUniqueId false gives true.
        getCommonUsage().addWelcomeMessage("Use the UUID provided by Mojang", getCommonUsage().booleanConvert(!getCommonUsage().doNotUseMojangUniqueId()));
        getCommonUsage().addWelcomeMessage("Check connection server", getCommonUsage().booleanConvert(getCommonUsage().checkServerConnection()));
        getCommonUsage().addWelcomeMessage("SkinsRestorer Compatibility", getCommonUsage().booleanConvert(getProxy().getPluginManager().getPlugin("SkinsRestorer") != null));
        getCommonUsage().addWelcomeMessage("Debug ( Developer )", getCommonUsage().booleanConvert(getCommonUsage().isDebugMode()));

        // Each configured name, lowercased, gets its own command instance, so one setting can
        // register several aliases, and an empty list registers none.
        getCommonUsage().toLowerCaseList("Commands.MainCommand.command").forEach(cmd -> getProxy().getPluginManager().registerCommand(this, new MainCommand(cmd, this)));
        getCommonUsage().toLowerCaseList("Commands.PremiumToggleMode.command").forEach(cmd -> getProxy().getPluginManager().registerCommand(this, new ToggleCommand(cmd, this)));

        getCommonUsage().sendWelcomeMessage();

        SpigotUpdater updater = new SpigotUpdater(this, 61475);

        // Any exception from the update check is caught and ignored, so a failed check never stops
        // startup.
        try {
            if (updater.checkForUpdates()) getCommonUsage().sendConsoleMessage("{prefix} &e&lAn update was found! New version&7: &3" + updater.getNewVersion() + " &edownload&7: &3" + updater.getResourceURL());
            else getCommonUsage().sendConsoleMessage("{prefix} &a&lThere are no recent updates.");
        } catch (Exception e) {}

        new Metrics(this, 6650);
        // Elapsed time is measured again for each message, so the logged and console numbers can
        // differ slightly.
        getFastLoginLogger().logger(Logger.INFO, "SrL-FastLogin successfully started and activated " + (System.currentTimeMillis() - startTime) + "ms");
        getCommonUsage().sendConsoleMessage(String.format("{prefix} &a&lsuccessfully started and activated &f%d&ams", (System.currentTimeMillis() - startTime)));
        skinRestorerDetected = getProxy().getPluginManager().getPlugin("SkinsRestorer") != null;
    }

    /**
     * The first call parses config.yml and caches it, and later calls return the cache. On a read
     * error the stack trace is printed and null is returned, so the next call tries again.
     */
    public Configuration getConfig() {
        if (this.config != null) return this.config;

        try {
            this.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configYML);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return this.config;
    }

    /**
     * Works like getConfig, but for lang.yml and its own cache.
     */
    public Configuration getLang() {
        if (this.lang != null) return this.lang;
        try {
            this.lang = ConfigurationProvider.getProvider(YamlConfiguration.class).load(langYAML);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return this.lang;
    }

    /**
     * Restores the folder and files exactly as onEnable does, so a reload after someone deletes a
     * file brings back the defaults before re-reading.
     */
    public void reloadConfiguration() {
        if (!getDataFolder().exists()) {
            try {
                Files.createDirectory(getDataFolder().toPath());
            } catch (IOException e) {
                getCommonUsage().sendConsoleMessage("%prefix% An error occurred when creating a directory: " + e.getMessage());
            }
        }
        if (!configYML.exists()) {
            try (InputStream resource = getResourceAsStream(configYML.getName())) {
                Files.copy(resource, configYML.toPath());
            } catch (IOException e) {
                getCommonUsage().sendConsoleMessage("%prefix% An error occurred while trying to copy the following file: " + e.getMessage());
            }
        }
        if (!langYAML.exists()) {
            try (InputStream resource = getResourceAsStream(langYAML.getName())) {
                Files.copy(resource, langYAML.toPath());
            } catch (IOException e) {
                getCommonUsage().sendConsoleMessage("%prefix% An error occurred while trying to copy the following file: " + e.getMessage());
            }
        }
        // Only caches that were already loaded are reloaded; each is checked on its own.
        if (this.config != null) {
            // Clearing first means a failed read leaves the cache null rather than stale, so the
            // next getConfig retries the file.
            this.config = null;
            try {
                this.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configYML);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A language file never requested stays unloaded; getLang will read it fresh later.
        if (this.lang == null) return;
        this.lang = null;
        try {
            this.lang = ConfigurationProvider.getProvider(YamlConfiguration.class).load(langYAML);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * These getters return null until onEnable has assigned the helpers.
     */
    public CommonUsage getCommonUsage() {
        return commonUsage;
    }

    public Countdown getCountdown() {
        return countdown;
    }

    public RandomServerConnected getRandomServerConnected() {
        return randomServerConnected;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public FastLoginLogger getFastLoginLogger() {
        return fastLoginLogger;
    }
}
