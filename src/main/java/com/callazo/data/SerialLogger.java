/*
 * Subscribes to a stream of characteristic data on the io scheduler and appends each payload to a
 * text file for its characteristic. Each file is opened lazily on the first data for that key, and
 * a header line plus a UTC timestamp are written first. Open streams are kept in a map keyed by
 * the first nine characters of the characteristic UUID. When the stream ends or is disposed,
 * doFinally calls close, which closes and forgets every stream. A directory failure or any write
 * error sets a flag, and after that this instance drops all further data.
 */
package com.callazo.data;

import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.DataStore;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * This class records data from serial characteristics to file.
 */

public class SerialLogger {
    private final File logDir;
    BlueMAXAppDelegate delegate;
    DataStore sharedPreferences;
    public final static SimpleDateFormat logNamer = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    public final static SimpleDateFormat dateStamper = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Open file streams keyed by truncated UUID. writeSerial fills the map and close empties it.
     */
    private HashMap<String, BufferedOutputStream> writers = new HashMap<>();
    /**
     * Once set, writeSerial returns at once for all later data; nothing here resets it.
     */
    boolean logFailed;
    /**
     * Largest payload length seen so far, kept only to log each time it grows.
     */
    int maxlength = 0;

    private final Disposable dataDisposable;

    static {
        // Both formatters use UTC, so file names and header stamps don't depend on the device's
        // time zone.
        logNamer.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateStamper.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public SerialLogger(BlueMAXAppDelegate delegate, Observable<CharacteristicData> dataObservable) {
        this.delegate = delegate;
        logDir = delegate.getLogDirectory(LogFileEntry.Type.SERIAL);
        sharedPreferences = delegate.getDefaultDataStore();

        // doFinally runs close on completion, on error or on disposal. Stream errors are logged
        // through CJLog, not rethrown.
        dataDisposable = dataObservable.observeOn(Schedulers.io())
                .doFinally(this::close)
                .subscribe(this::writeSerial, CJLog::logException);
    }

    /** Stops any current logging activity */
    private void close() {
        // close can run from doFinally after the subscription is already disposed, so dispose is
        // called only when still needed.
        if (!dataDisposable.isDisposed()) dataDisposable.dispose();

        for (String data : writers.keySet()) {
            BufferedOutputStream logWriter = writers.get(data);
            if (logWriter != null) {
                CJLog.logMsg("Stopping file logging for %s", data);
                try {
                    logWriter.close();
                } catch (IOException e) {
                    CJLog.logMsg("Error closing log file");
                }
            }
        }
        // Clearing the map means a later direct call to writeSerial opens new files instead of
        // writing to closed streams.
        writers.clear();
    }

    /** Writes characteristic data to the file
     */
    public void writeSerial(@NotNull CharacteristicData data) {
        if (logFailed) return;

        try {
            String ch = data.characteristic.getUuid();

            if (data.data.length > maxlength) {
                CJLog.logMsg("Data length %d, was %d", data.data.length, maxlength);
                maxlength = data.data.length;
            }
            // UUIDs that share their first nine characters share one file; for example
            // "95301002-963F-…" becomes "95301002-".
            if (ch.length() > 9) ch = ch.substring(0, 9);

            BufferedOutputStream serialWriter = writers.get(ch);

            if (serialWriter == null) {
                // Lazy start up
                if (!logDir.mkdirs() && !logDir.isDirectory()) {
                    CJLog.logMsg("Unable to create log directory %s", logDir.toString());
                    logFailed = true;
                    return;
                }
                // The name is the truncated UUID followed by a UTC "yyyyMMdd_HHmmss" stamp and
                // ".txt".
                File f = new File(logDir, ch + logNamer.format(new Date()) + ".txt");
                serialWriter = new BufferedOutputStream(new FileOutputStream(f));
                writers.put(ch, serialWriter);
                CJLog.logMsg("Start serial logging: %s", f.toString());

                // Write some header information
                serialWriter.write(("Serial data Log; " + delegate.getEmaxSource().getName() +
                    "; " + delegate.getEmaxSource().getConfigData().getDescription() +
                    "; version=" + delegate.getEmaxSource().getVersion() + "\n\n").getBytes());
                serialWriter.write(dateStamper.format(new Date()).getBytes());
                serialWriter.write("\n\n".getBytes());
            }
            // Raw payload bytes are written with no separators and flushed after each packet, so
            // data reaches the file as it arrives.
            serialWriter.write(data.data);
            serialWriter.flush();
        } catch (IOException e) {
            CJLog.logMsg("Error writing to serial file: %s", e.getMessage());
            // The failed stream stays in the map until close runs.
            logFailed = true;
        }
    }
}
