/*
 * Creates the on-disk record for a UUID seen for the first time, in reply to the NewPlayerEvent
 * that Data fires when its file is missing. It does nothing when the event is cancelled or
 * semi-premium mode is on. Otherwise it creates the DevBuild/DataPlayer folder and the <uuid>.yml
 * file if needed, then writes the two starting keys.
 */
package com.github.solrofen.srlfastlogin.listener;

import com.github.solrofen.srlfastlogin.MClass;
import com.github.solrofen.srlfastlogin.events.NewPlayerEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.jetbrains.annotations.NotNull;

public class NewPlayer implements Listener {
    private final MClass plugin;

    public NewPlayer(final MClass plugin){
        this.plugin = plugin;
    }

    @EventHandler
    public synchronized void onNewPlayer(@NotNull final NewPlayerEvent event){
        if (event.isCancelled())
            return;

        if(plugin.getCommonUsage().semiPremiumMode())
            return;

        if(plugin.getCommonUsage().isDebugMode())
            plugin.getCommonUsage().sendConsoleMessage(new StringBuilder("{debug} &7[&3").
                    append(event.getUniqueId()).append("&7] ").append(event.toString()).toString());

        UUID uniqueId = event.getUniqueId();

        File folder = new File(plugin.getDataFolder()+"/DevBuild/DataPlayer/");

        if (!folder.exists()){
            try {
                Files.createDirectories(folder.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File proxiedPlayerFile = new File(folder, String.format("%s.yml",uniqueId.toString()));

        if(!proxiedPlayerFile.exists()){
            try {
                Files.createFile(proxiedPlayerFile.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // FileOutputStream truncates the file, so any existing content is replaced by a UniqueId
        // line and LoginPremium: false, the default that togglePremiumMode later flips.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(proxiedPlayerFile), StandardCharsets.UTF_8)) {
            writer.write("UniqueId: "+uniqueId+ System.lineSeparator());
            writer.write("LoginPremium: "+false);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
