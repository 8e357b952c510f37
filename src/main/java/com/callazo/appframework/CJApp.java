/*
 * Sets up the process-wide application object and exposes it and its shared services through
 * static getters. The constructor records the instance so those getters work. onCreate then
 * configures crash reporting, installs an HTTP response cache and makes sure the private content
 * directory exists. The image cache is built lazily under a lock on first request. The license
 * manager and scheduler stay null until setLicensor and createService are called, and subclasses
 * supply isDebug.
 */
package com.callazo.appframework;

import android.net.http.HttpResponseCache;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.callazo.androidutil.DiskLruImageCache;
import com.callazo.androidutil.ResourceUtil;
import com.callazo.androidutil.Scheduler;
import com.callazo.license.UseManager;
import com.callazo.utility.Hash;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;

/**
 * Default crash-report settings: reports are announced with a toast and carry the listed fields.
 * Shared preference keys matching the two password patterns are left out, and the last 150 lines
 * of the log file are attached.
 */
@ReportsCrashes(
        mode=ReportingInteractionMode.TOAST,
        customReportContent = {ReportField.PACKAGE_NAME, ReportField.CUSTOM_DATA, ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.BUILD, ReportField.PHONE_MODEL, ReportField.INITIAL_CONFIGURATION, ReportField.CRASH_CONFIGURATION, ReportField.USER_CRASH_DATE, ReportField.USER_APP_START_DATE, ReportField.SHARED_PREFERENCES, ReportField.STACK_TRACE, ReportField.APPLICATION_LOG},
        formUri = "https://www.crashreports.example/report/crashreport.php",
        excludeMatchingSharedPreferencesKeys = {"^pref_password", "password"},
        applicationLogFile = "util.log",
        applicationLogFileLines = 150
)
public abstract class CJApp extends MultiDexApplication
{
    private static final int CACHE_SIZE = 31088640;

    public static String TAG;
    protected static CJApp context;
    protected UseManager licensor;
    protected ResourceUtil resourceUtil;
    protected Scheduler scheduler;
    protected static String content="content";
    protected static File contentDir;
    private DiskLruImageCache imageCache = null;
    private final Object lock = new Object();
    private static final String ACRAKey="ACRA_KEY_PLACEHOLDER";

    public abstract boolean isDebug();


    public CJApp()
    {
        // The static getters read this field, so they only work once the platform has constructed
        // the app.
        context = this;
    }

    public void setLicensor(UseManager licensor)
    {
        this.licensor = licensor;
    }

    public static CJApp getContext()
    {
        return context;
    }

    public static UseManager getLicensor()
    {
        // Returns null until setLicensor has run.
        return context.licensor;
    }

    public static File getContentDir()
    {
        return contentDir;
    }

    public static DiskLruImageCache getImageCache()
    {
        // The null check is repeated inside the lock, so only the first thread to take the lock
        // builds the cache.
        if (context.imageCache == null)
            synchronized (context.lock)
            {
                if (context.imageCache == null)
                    context.imageCache = new DiskLruImageCache(context, "COPAmeImages", CACHE_SIZE);
            }
        return context.imageCache;
    }

    // If getImageCache has never been called, imageCache is still null and there is nothing to clear.
    public static void clearCache()
    {
        synchronized (context.lock)
        {
            if (context.imageCache != null)
                context.imageCache.delete();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        TAG = this.getClass().getSimpleName();
        resourceUtil = new ResourceUtil(this.getClass().getSimpleName());
        resourceUtil.onCreate(this);

        ConfigurationBuilder builder = new ConfigurationBuilder(this);

        // getIdentifier returns 0 when the app defines no crash_toast_text string, and the toast
        // text is then left unset.
        int toastText = getResources().getIdentifier("crash_toast_text", "string", getPackageName());
        if (toastText != 0)
        {
            builder.setResToastText(toastText);
            builder.setReportingInteractionMode(ReportingInteractionMode.TOAST);
        }
        // The log file is named after the concrete subclass, not this base class.
        builder.setApplicationLogFile(context.getClass().getSimpleName()+".log");

        // A bad configuration is only logged, and startup continues.
        try
        {
            ACRA.init(this, builder.build());
        }
        catch (ACRAConfigurationException e)
        {
            Log.e(TAG, "Error building ACRA configuration", e);
        }
        builder.setApplicationLogFile(resourceUtil.getLogfile());
        // Each launch adds a hex millisecond stamp to reports, along with a hash of that stamp
        // joined with ACRAKey.
        String now = Long.toHexString(System.currentTimeMillis());
        ACRA.getErrorReporter().putCustomData("stamp", now);
        ACRA.getErrorReporter().putCustomData("key", Hash.sha256(now + ACRAKey));

        // Https cache
        try
        {
            File httpCacheDir = new File(getCacheDir(), "http");
            long httpCacheSize = 15728640; //1024 * 1024 * 15 MiB

            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        }
        catch (IOException e)
        {
            ResourceUtil.logMsg("HTTP response cache installation failed: %s", e);
        }

        // Check for the content directory, creating it as needed.
        contentDir = new File(getFilesDir(), content);
        if (!contentDir.isDirectory())
        {
            // A plain file with the directory's name is deleted so that mkdirs can create the
            // directory in its place.
            if (contentDir.isFile())        // Filename in use as directory name....
                contentDir.delete();
            contentDir.mkdirs();
        }

    }

    // Until this runs, getScheduler returns null.
    public void createService(Class serviceClass)
    {
        scheduler = new Scheduler(this, serviceClass);
    }

    public static ResourceUtil getResourceUtil()
    {
        return context.resourceUtil;
    }

    public static Scheduler getScheduler()
    {
        return context.scheduler;
    }

    public static File getTempFile(String suffix) throws IOException
    {
        // TAG is set in onCreate, so this must run after it; the random UUID makes each suffix
        // distinct.
        return File.createTempFile(TAG, UUID.randomUUID() + suffix, context.getCacheDir());
    }

}
