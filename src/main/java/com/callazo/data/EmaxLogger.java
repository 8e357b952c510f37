/*
 * Writes engine samples from an Rx stream to a text log file, at most one row per one-second
 * window, and saves the current profile every minute. The first written sample opens a file named
 * from its source and UTC timestamp, which gets three header lines before any row, and each row is
 * flushed. The profile field is shared between the writer and the timer. close disposes both
 * subscriptions, saves the profile once more and closes the file.
 */
package com.callazo.data;

import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.DataStore;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class EmaxLogger {

    public static final SimpleDateFormat logNamer = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    static final int LOGINTERVAL = 1000;

    public static final SimpleDateFormat dateStamper = new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US);
    static {
        logNamer.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateStamper.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    BlueMAXAppDelegate delegate;
    private final File logDir;
    DataStore sharedPreferences;
    private BufferedWriter logWriter;
    boolean logFailed;
    String logFileName;
    EmaxProfile profile;
    private final Disposable dataDisposable;
    private final Disposable disposable;

    public EmaxLogger(final BlueMAXAppDelegate delegate, Observable<EmaxData> dataSource) {
        this.delegate = delegate;

        logDir = delegate.getLogDirectory(LogFileEntry.Type.ENGINE);
        sharedPreferences = delegate.getDefaultDataStore();

        // Samples are grouped into one-second windows and only the first of each window is
        // written, while empty windows are skipped. Stream errors are logged, and completion of
        // the stream calls close.
        dataDisposable = dataSource.subscribeOn(Schedulers.io()).buffer(LOGINTERVAL, TimeUnit.MILLISECONDS).observeOn(Schedulers.io()).subscribe(list -> {
            if (list.size() != 0)
                writeLog(list.get(0));
        }, CJLog::logException, this::close);

        // save profile every 1 minute...
        disposable = Observable.interval(1, TimeUnit.MINUTES).observeOn(Schedulers.io()).subscribe(aLong -> {
            if (profile != null)
                profile.save(sharedPreferences);
        });
    }

    /**
     * Resets logFailed only when a file was open, so a later writeLog call then starts a new file.
     */
    public void close() {
        disposable.dispose();
        if (!dataDisposable.isDisposed()) dataDisposable.dispose();
        if (profile != null)
            profile.save(sharedPreferences);
        if (logWriter != null) {
            CJLog.logMsg("Stopping file logging in %s", logFileName);
            try {
                logWriter.close();
            } catch (IOException e) {
                CJLog.logMsg("Error closing log file: %s", e.getMessage());
            }
            logWriter = null;
            logFailed = false;
        }
    }

    public void writeLog(@NotNull EmaxData emaxData) {
        // Kept for the periodic profile saves and the final save in close.
        profile = emaxData.getProfile();
        // After any failure, writing stops until close clears the flag.
        if (!logFailed) {
            try {
                if (logWriter == null) {
                    // mkdirs returns false when the directory already exists, which is why
                    // isDirectory is also checked.
                    if (logDir.mkdirs() || logDir.isDirectory()) {
                        final Date now = new Date(emaxData.getTimestamp());
                        // For example, a sample at 14:05:09 UTC from a source named X gives a name
                        // that starts with X_ and ends in _140509.log.
                        File file = new File(logDir, emaxData.getEmaxSource().getName() + "_" + logNamer.format(now) + ".log");
                        logFileName = file.toString();
                        logWriter = new BufferedWriter(new FileWriter(file));
                        CJLog.logMsg("Start file logging: %s", file.toString());
                        logWriter.write("Avidyne Engine Data Log; " +
                                ": Software ID: " + emaxData.getSwid() + "; " +
                                emaxData.getEmaxSource().getConfigData().getDescription() +
                                "; version=" + emaxData.getEmaxSource().getVersion());
                        logWriter.newLine();
                        logWriter.write(dateStamper.format(now));
                        logWriter.newLine();
                        logWriter.write(emaxData.getHeader());
                        logWriter.newLine();
                    } else {
                        CJLog.logMsg("Unable to create log directory %s", logDir.toString());
                        logFailed = true;
                        return;
                    }
                }
                logWriter.write(emaxData.toLogString());
                logWriter.newLine();
                // Flushing after each row keeps the file current, at the cost of one write per
                // second.
                logWriter.flush();
            } catch (IOException e) {
                CJLog.logMsg("Error writing to log file: %s", e.getMessage());
                logFailed = true;
            }
        }
    }

}
