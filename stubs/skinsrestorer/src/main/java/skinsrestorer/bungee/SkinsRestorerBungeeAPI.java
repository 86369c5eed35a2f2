/*
 * setSkin accepts any non-empty name and keeps it only in memory, whereas SkinsRestorer fetches
 * the skin and throws when it cannot.
 */
package skinsrestorer.bungee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import skinsrestorer.shared.exception.SkinRequestException;

/**
 * Stand-in for SkinsRestorer's API: the skin name stored for each player name, printed on each
 * change.
 */
public class SkinsRestorerBungeeAPI {
    private final SkinsRestorer plugin;
    private final Map<String, String> skinNames = new ConcurrentHashMap<>();

    SkinsRestorerBungeeAPI(SkinsRestorer plugin) {
        this.plugin = plugin;
    }

    public String getSkinName(String playerName) {
        return skinNames.get(playerName.toLowerCase());
    }

    public void setSkin(String playerName, String skinName) throws SkinRequestException {
        if (skinName == null || skinName.isEmpty())
            throw new SkinRequestException("No skin name for " + playerName);
        skinNames.put(playerName.toLowerCase(), skinName);
        plugin.getLogger().info("Skin of " + playerName + " set to " + skinName);
    }
}
