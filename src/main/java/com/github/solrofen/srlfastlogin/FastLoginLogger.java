/*
 * Appends timestamped lines to a log file for the current day, and tidies earlier days' files once
 * when the logger is built. Both public logger overloads build a prefix and pass it to the
 * synchronized write. write checks the enableLogs switch again on every call and reopens today's
 * file in append mode. So a reload that turns logs off, or a change of date, takes effect at the
 * next line.
 */
package com.github.solrofen.srlfastlogin;

import com.github.solrofen.srlfastlogin.utils.num.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Writes log lines to a file of the day (logs/yyyy-MM-dd.log in the data folder) while
 * SaveData.Logs.enable is on; with logs off nothing is written. At start the earlier days' logs
 * are deleted with removeOldLogsStartup, else gzipped with compressOldLogs.
 */
public class FastLoginLogger {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final MClass plugin;
    private final File logFolder;

    public FastLoginLogger(@NotNull MClass plugin) {
        this.plugin = plugin;
        this.logFolder = new File(plugin.getDataFolder(), "logs");

        if (!plugin.getCommonUsage().enableLogs())
            return;

        // Only .log names other than today's are picked, so .gz files left by compress are never
        // handled again, and a restart on the same day keeps appending to the current file.
        // listFiles returns null when the folder does not exist yet, which ends the cleanup.
        File[] oldLogs = logFolder.listFiles((folder, name) -> name.endsWith(".log") && !name.equals(todayLog().getName()));
        if (oldLogs == null)
            return;
        for (File oldLog : oldLogs) {
            // Deletion is checked before compression, so with both settings on, old logs are
            // deleted rather than gzipped.
            if (plugin.getCommonUsage().removeOldLogsStartup()) {
                if (!oldLog.delete())
                    plugin.getCommonUsage().sendConsoleMessage("{prefix} &cThe old log could not be deleted: " + oldLog.getName());
            } else if (plugin.getCommonUsage().compressOldLogs()) {
                compress(oldLog);
            }
        }
    }

    public void logger(Logger level, String message) {
        write(level + " " + message);
    }

    public void logger(Logger level, String source, String message) {
        // With source "CrackedStaff" the line reads: the level's string form, then [CrackedStaff],
        // then the message. write then adds the bracketed timestamp in front.
        write(level + " [" + source + "] " + message);
    }

    private synchronized void write(String line) {
        if (!plugin.getCommonUsage().enableLogs())
            return;

        try {
            // The folder is created on every call, so the file can still be opened if the folder
            // was removed while running.
            Files.createDirectories(logFolder.toPath());
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(todayLog(), true), StandardCharsets.UTF_8)) {
                writer.write("[" + LocalDateTime.now().format(TIMESTAMP) + "] " + line + System.lineSeparator());
            }
        } catch (IOException e) {
            // A failed write only prints the trace: the line is lost and the caller is not told.
            e.printStackTrace();
        }
    }

    private File todayLog() {
        return new File(logFolder, LocalDate.now() + ".log");
    }

    private void compress(File oldLog) {
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(logFolder, oldLog.getName() + ".gz")))) {
            Files.copy(oldLog.toPath(), out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // This line is reached only after the copy succeeded, so a failed compression keeps the
        // .log, and it is picked up again at the next start.
        oldLog.delete();
    }
}
