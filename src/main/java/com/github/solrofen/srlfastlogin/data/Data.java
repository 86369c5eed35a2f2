/*
 * Wraps one player's YAML record, which lives under the plugin data folder at
 * DevBuild/DataPlayer/<uuid>.yml and is keyed by a premium UUID. The constructor fires
 * NewPlayerEvent when that file is absent, so a listener can create it. getConfig then loads the
 * YAML lazily and caches it, and saveConfig writes the cached copy back.
 */
package com.github.solrofen.srlfastlogin.data;

import com.github.solrofen.srlfastlogin.MClass;
import com.github.solrofen.srlfastlogin.events.NewPlayerEvent;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.jetbrains.annotations.NotNull;

public class Data {
    private final UUID premiumUniqueId;
    private Configuration config;
    private File playerFile;

    public Data(@NotNull final MClass plugin, @NotNull final UUID premiumUniqueId){

        this.premiumUniqueId = premiumUniqueId;

        // NewPlayer writes to this same path and DataManager.containUniqueId checks it, so a
        // change to the layout here must be matched there.
        playerFile = new File(plugin.getDataFolder() + "/DevBuild/DataPlayer/",
                String.format("%s.yml",premiumUniqueId.toString()));

        if (!playerFile.exists()){
            plugin.getProxy().getPluginManager().callEvent(new NewPlayerEvent(premiumUniqueId));
        }

    }

    public Boolean getLoginPremium(){
        return getConfig().getBoolean("LoginPremium");
    }

    public UUID getPremiumUniqueId() {
        return premiumUniqueId;
    }

    /**
     * The file is read on the first call only. If loading throws, the stack trace is printed and
     * null is returned, and the next call tries again.
     */
    public Configuration getConfig() {
        if (config != null)
            return config;

        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(playerFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return config;
    }

    public void saveConfig(){
        // Without a loaded copy there is nothing to write, so the call does nothing.
        if (config == null)
            return;

        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config,playerFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
