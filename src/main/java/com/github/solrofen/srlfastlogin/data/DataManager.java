/*
 * Keeps an in-memory map from premium UUID to Data for the players being handled. Every method
 * except getDataMap holds the instance lock. MojangVerify adds entries and PlayerDisconnect
 * removes them, while togglePremiumMode flips the stored LoginPremium flag and saves it to disk.
 */
package com.github.solrofen.srlfastlogin.data;

import com.github.solrofen.srlfastlogin.MClass;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class DataManager {
    private final MClass plugin;
    private Map<UUID,Data> dataMap = new HashMap<>();

    public DataManager(final MClass plugin){

        this.plugin = plugin;

    }

    public synchronized void addKey(final UUID premiumUniqueId){

        // Duplicate adds are ignored, so a Data object is built, and NewPlayerEvent possibly
        // fired, only once per UUID while it stays in the map.
        if (containKey(premiumUniqueId))
            return;

        dataMap.put(premiumUniqueId,new Data(plugin,premiumUniqueId));

    }

    public synchronized void removeKey(final UUID premiumUniqueId){
        dataMap.remove(premiumUniqueId);
    }

    public synchronized void togglePremiumMode(final UUID premiumUniqueId){

        if (!containKey(premiumUniqueId))
            return;

        // Reads the current flag and stores its negation, so false becomes true, and then writes
        // the file at once.
        dataMap.get(premiumUniqueId).getConfig().set("LoginPremium",!getLoginPremium(premiumUniqueId));
        dataMap.get(premiumUniqueId).saveConfig();
    }

    public synchronized Boolean getLoginPremium(final UUID premiumUniqueId){
        return dataMap.get(premiumUniqueId).getLoginPremium();
    }

    @NotNull
    @Contract(pure = true)
    private synchronized Boolean containKey(final UUID premiumUniqueId){
        return dataMap.containsKey(premiumUniqueId);
    }

    @NotNull
    public synchronized Boolean containUniqueId(@NotNull final UUID premiumUniqueId){
        // Checks the file on disk, not the map, so it answers even for players who are not loaded.
        File dataFile = new File(plugin.getDataFolder()+"/DevBuild/DataPlayer/", String.format("%s.yml",premiumUniqueId.toString()));
        return dataFile.exists();
    }

    public Map<UUID, Data> getDataMap() {
        return dataMap;
    }
}
