package skinsrestorer.bungee;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Stand-in for the SkinsRestorer plug-in: a plug-in of its own whose API remembers the skin name
 * set for each player. It renders no skin.
 */
public class SkinsRestorer extends Plugin {
    private static SkinsRestorer instance;
    private final SkinsRestorerBungeeAPI skinsRestorerBungeeAPI = new SkinsRestorerBungeeAPI(this);

    @Override
    public void onEnable() {
        instance = this;
    }

    public static SkinsRestorer getInstance() {
        return instance;
    }

    public SkinsRestorerBungeeAPI getSkinsRestorerBungeeAPI() {
        return skinsRestorerBungeeAPI;
    }
}
