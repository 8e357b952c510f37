/*
 * Sets up logging, works out whether this is the app's main process, configures crash reporting,
 * and in the main process only starts and binds the background service. The Android framework
 * calls attachBaseContext before onCreate, so mainProcess is settled there and only read in
 * onCreate. Once the bound service connects, it is registered for activity lifecycle callbacks
 * until it disconnects.
 */
package com.callazo.bluemax.app.backend;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.callazo.backend.AndroidBmService;
import com.callazo.backend.LogCatLogger;
import com.callazo.backend.MyReportSenderFactory;
import com.callazo.bluemax.app.R;
import com.callazo.logging.CJLog;
import com.callazo.utility.Hash;

import java.io.File;
import java.util.List;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;

@ReportsCrashes(
        formUri = "https://www.reports.example/report/crashreport.php",

        applicationLogFile = "util.log",
        applicationLogFileLines = 150,

        customReportContent = {
                ReportField.PACKAGE_NAME, ReportField.CUSTOM_DATA, ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION,
                ReportField.BUILD, ReportField.PHONE_MODEL, ReportField.USER_CRASH_DATE, ReportField.USER_APP_START_DATE,
                ReportField.SHARED_PREFERENCES, ReportField.STACK_TRACE, ReportField.APPLICATION_LOG
        },
        excludeMatchingSharedPreferencesKeys = { "^pref_password", "password" },
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text
)

public class AndroidBlueMaxApp extends MultiDexApplication {
    // True only when this process's name is exactly "com.callazo.bluemax". It stays false in any
    // other process of the app, and when no running entry has our pid.
    private boolean mainProcess;
    // Stays null until onServiceConnected runs, and that only happens in the main process.
    private AndroidBmService service;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The same log path is handed to ACRA below, so crash reports include this log.
        final File logfile = new File(getFilesDir(), getClass().getSimpleName() + ".log");
        // The new CJLog instance is not kept; only the static CJLog calls are used afterwards. Its
        // name joins the class name and the device name with a dash.
        new CJLog(getClass().getSimpleName() + "-" + Build.DEVICE, logfile);
        CJLog.addDestination(new LogCatLogger());

        // Get current process
        final int pid = android.os.Process.myPid();
        final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();

        // Every process name is logged up to and including our own entry, which ends the loop.
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            CJLog.logMsg("process: %s", processInfo.processName);

            if (processInfo.pid == pid) {
                String currentProcName = processInfo.processName;
                CJLog.logMsg("this Process: %s", processInfo.processName);

                mainProcess = currentProcName.equals("com.callazo.bluemax");
                break;
            }
        }

        // ACRA is configured in code here as well as by the annotation. If building the
        // configuration fails, the error goes to logcat and startup carries on without stopping.
        ConfigurationBuilder builder = new ConfigurationBuilder(this);
        builder.setReportSenderFactoryClasses(MyReportSenderFactory.class);
        builder.setApplicationLogFile(logfile.getPath());
        try {
            ACRA.init(this, builder.build());
        } catch (ACRAConfigurationException e) {
            Log.e(AndroidBlueMaxApp.class.getSimpleName(), "Error building ACRA configuration", e);
        }

        // The stamp is the current time in milliseconds, written in hex. It changes on each
        // process start, and so does the key.
        String now = Long.toHexString(System.currentTimeMillis());
        ACRA.getErrorReporter().putCustomData("stamp", now);
        // The key is the SHA-256 of the stamp followed by a fixed suffix. Both values ride in the
        // CUSTOM_DATA field of every report.
        ACRA.getErrorReporter().putCustomData("key", Hash.sha256(now + "YOUR_REPORT_KEY_SALT"));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Other processes skip this, so they neither start nor bind the service.
        if (mainProcess) {
            // The service is started first because the bind below passes flags 0, without
            // BIND_AUTO_CREATE, so the bind does not create the service itself.
            startService(new Intent(this, AndroidBmService.class));

            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The cast needs a LocalBinder, which only works when the service runs in this
                    // same process.
                    service = ((AndroidBmService.LocalBinder) binder).getService();
                    registerActivityLifecycleCallbacks(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // The service field keeps its old reference after disconnect.
                    unregisterActivityLifecycleCallbacks(service);
                }
            };

            bindService(new Intent(this, AndroidBmService.class), connection, 0);
        }
    }

}
