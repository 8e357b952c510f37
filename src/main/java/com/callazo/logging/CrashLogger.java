package com.callazo.logging;

import com.callazo.utility.FormData;
import com.callazo.utility.Hash;
import com.callazo.utility.HttpConnector;
import com.callazo.utility.Parameter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues crash and developer reports and posts them to CRASHLOGGER from one daemon sender thread.
 */
public class CrashLogger implements Thread.UncaughtExceptionHandler {
    private static final String ACRAKey = "REPORT_KEY_PLACEHOLDER";
    protected static final String CRASHLOGGER = System.getProperty("callazo.crashlogger.url", "https://reports.example/report/crashreport.php");
    private static final int MAX_QUEUE = 10;
    private BlockingQueue<FormData> messageQueue;
    private ArrayList<Parameter> deviceInfo = new ArrayList<Parameter>();
    private static CrashLogger single;
    private Thread thread;

    /**
     * Create a crash log instance with standard device info parameters
     *  @param appName   name of app
     * @param versionNr version number
     */
    public CrashLogger(String appName, String versionNr) {
        deviceInfo.add(new Parameter("PACKAGE_NAME", appName));
        deviceInfo.add(new Parameter("APP_VERSION_CODE", versionNr));
        // Holds at most MAX_QUEUE (10) pending reports; remoteLog uses offer, so further reports
        // are dropped rather than blocking the caller.
        messageQueue = new LinkedBlockingQueue<FormData>(MAX_QUEUE);
        thread = new Thread(() -> {
            try {
                while (true) {
                    FormData parameters = messageQueue.take();
                    // Device info and the current application log are attached on the sender
                    // thread at send time, so params added later still go out.
                    parameters.addAll(deviceInfo);
                    final String log = CJLog.getLog();
                    if (log != null)
                        parameters.add(new Parameter("APPLICATION_LOG", log));
                    try {
                        CJLog.logMsg("trying connection");
                        HttpURLConnection connector = HttpConnector.openConnection(CrashLogger.CRASHLOGGER, "*/*", parameters, null, false);
                        if (connector != null)
                            connector.disconnect();
                    } catch (Exception e) {
                        // A failed send is logged and not retried; the loop moves on to the next
                        // report.
                        CJLog.logException(e);
                    }
                }
            } catch (InterruptedException e) {
                // close() interrupts take(), which ends the sender loop.
                messageQueue = null;
                return;
            }

        });
        // Daemon, so pending reports never keep the JVM alive and may be lost at exit.
        thread.setDaemon(true);
        thread.start();
        // The most recently constructed logger receives the static logException and requestLog
        // calls.
        single = this;
    }

    /**
     * Create a crash log instance with standard and custom device info parameters
     *  @param appName   name of app
     * @param versionNr version number
     * @param parameters addl params
     */
    public CrashLogger(String appName, String versionNr, List<Parameter> parameters) {
        this(appName, versionNr);
        deviceInfo.addAll(parameters);
    }

    /**
     * Add an additional parameter to the device info array
     * @param param Parameter to add
     */
    public void addParam(Parameter param) {
        deviceInfo.add(param);
    }

    /**
     * Send a report to the server
     *
     * @param throwable the exception that caused the crash (or null if report requested)
     * @param msg       optional message (or null)
     * @param filesToSend list of files to attach, may be empty
     */
    public void remoteLog(Throwable throwable, String msg, File... filesToSend) {
        if (throwable != null)
            CJLog.logException(throwable);

        FormData parameters = new FormData();

        for (File file : filesToSend)
            parameters.add(file.getName(), file);

        if (msg != null)
            parameters.add(new Parameter("MESSAGE", msg));

        // Hex millis stamp, e.g. 1000 ms gives "3e8"; the key is sha256 of the stamp followed by
        // ACRAKey.
        String stamp = Long.toHexString(System.currentTimeMillis());
        parameters.add(new Parameter("CUSTOM_DATA", "stamp=" + stamp + "\nkey=" + Hash.sha256(stamp + ACRAKey)));

        if (throwable != null) {
            StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            throwable.printStackTrace(printWriter);
            parameters.add(new Parameter("STACK_TRACE", result.toString()));
        } else
            parameters.add(new Parameter("STACK_TRACE", "Report requested by developer"));

        // close() ends the sender and drops the queue; reports after that are dropped too.
        BlockingQueue<FormData> queue = messageQueue;
        if (queue != null)
            queue.offer(parameters);
    }

    /**
     * Forward the (exception tracing) detail to the crash logger.
     *
     * @param throwable the exception to log.
     */
    public static void logException(Throwable throwable) {
        // With no logger constructed, the exception is only logged locally.
        if (single != null)
            single.remoteLog(throwable, null);
        else
            CJLog.logException(throwable);
    }

    /**
     * A request to send a report to the crash logger. No exception tracing.
     *
     * @param message The message.
     */
    public static void requestLog(String message) {
        if (single != null)
            single.remoteLog(null, message);
        else
            CJLog.logMsg("%s",message);
    }

    /**
     * Close this logger by stopping the sender thread.
     */
    public void close(){
        if ( thread != null)
            thread.interrupt();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        remoteLog(e, null);
    }
}
