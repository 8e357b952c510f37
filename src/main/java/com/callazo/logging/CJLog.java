/*
 * Keeps one installed log in a static field; the static methods do nothing until a CJLog is
 * constructed. Each message is written as a timestamped line to the file and flushed, then passed
 * without the timestamp to every destination. getLog reads the file's tail back.
 */
package com.callazo.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app-wide log. Constructing one installs it: each line "yyyy-mm-dd hh:mm:ss tag: message" is
 * appended to the log file and handed to every added {@link Destination}.
 */
public class CJLog {
    private static final int LOGMAX = 8192;
    private static CJLog single;

    private final String tag;
    private final File logFile;
    private Writer writer;
    private final List<Destination> destinations = new ArrayList<>();

    public CJLog(String tag, File logFile) {
        this.tag = tag;
        this.logFile = logFile;
        try {
            // Append mode keeps earlier lines; if opening fails, writer stays null and messages
            // reach only the destinations.
            writer = new FileWriter(logFile, true);
        } catch (IOException e) {
            System.err.println(e);
        }
        single = this;
    }

    public static void addDestination(Destination destination) {
        if (single != null)
            single.destinations.add(destination);
    }

    /**
     * Formats as String.format does when args are given.
     */
    public static void logMsg(String message, Object... args) {
        if (single == null) return;
        // Without args the message is used as is, so a '%' in it needs no escaping.
        if (args.length != 0) message = String.format(Locale.US, message, args);
        single.write(message);
    }

    public static void logException(Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        // The trace goes in as an argument, so '%' characters in it are not read as format codes.
        logMsg("%s", trace);
    }

    /**
     * @return the last 8 KiB of the log file, or null when no log is installed
     */
    public static String getLog() {
        if (single == null) return null;
        try (RandomAccessFile file = new RandomAccessFile(single.logFile, "r")) {
            // A 10000-byte file gives start 1808 and 8192 bytes read; a shorter file is read
            // whole.
            long start = Math.max(0, file.length() - LOGMAX);
            byte[] buf = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(buf);
            return new String(buf, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Synchronized, so lines from different threads are written and flushed one at a time.
     */
    private synchronized void write(String message) {
        // %1$tF and %1$tT format the milliseconds as yyyy-mm-dd and hh:mm:ss in the default time
        // zone.
        String line = String.format(Locale.US, "%1$tF %1$tT %2$s: %3$s\n", System.currentTimeMillis(), tag, message);
        if (writer != null) {
            try {
                writer.write(line);
                writer.flush();
            } catch (IOException e) {
                System.err.println(e);
            }
        }
        for (Destination destination : destinations)
            destination.sendMessage(tag, message);
    }
}
