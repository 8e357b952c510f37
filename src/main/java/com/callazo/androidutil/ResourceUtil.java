/*
 * Bundles app-wide helpers around one application context: typed access to the default shared
 * preferences, keyed by string-resource ids or raw names, and a message log that can go to Logcat,
 * a private file and a background remote sender. It also holds display, MIME, dialog, version and
 * storage helpers. onCreate must run first: it sets the context, calls resChanged to load
 * resources, density and prefs, and registers this instance as a preference listener, so every
 * later preference change reruns resChanged. Integers and longs are stored as strings, and their
 * getters convert older natively typed entries on read.
 */
package com.callazo.androidutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.callazo.Utilities.R;
import com.callazo.appframework.CJApp;
import com.callazo.utility.Units;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Useful resource utilities for Android Apps
 */
public class ResourceUtil implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = ResourceUtil.class.getSimpleName();
    public static final int MAX_QUEUE = 100;
    /**
     * Base URL of the remote log endpoint. A system property can override the built-in default,
     * and sendLog appends its query string directly to this value.
     */
    private static final String SYSLOGGER = System.getProperty("callazo.syslogger.url", "http://203.0.113.131/syslog.php");
    private static final int CALL_STACK_INDEX = 5;
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;
    /**
     * Caps the value reported by getMaxImageWidth, which is the longer screen side but never more
     * than this many pixels.
     */
    private static final int MAX_MAX_WIDTH = 1024;
    private static final String CHARSETNAME  = "UTF-8";
    /**
     * Matches one or more trailing dollar-and-digits groups, so getTag turns Outer$1$2 into Outer.
     */
    private static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");
    /**
     * Number of characters that getLog reads from the end of the log file.
     */
    private static final int LOGMAX = 8*1024;
    /**
     * Process-wide caches filled lazily by getPackageName and getAppVersion, where null and zero
     * mean not yet looked up.
     */
    private static String packageName = null;
    private static int appVersion = 0;
    /**
     * Name of the private log file. onCreate replaces the default with the application class's
     * simple name plus .log.
     */
    String LOGFILE = "util.log";
    private String LOGID;
    private boolean netActive = false;
    private boolean debugFeatures = false;
    /**
     * Created only by the debug syslog thread, so while it is null addMessage skips remote
     * queueing. It is bounded to MAX_QUEUE entries and filled with offer, so messages are dropped
     * rather than blocking the logger when the sender falls behind.
     */
    private BlockingQueue<String> messageQueue;
    private Writer logWriter = null;
    private int maxWidth;
    /**
     * Zero means no width has been set, and getCurWidth then falls back to maxWidth.
     */
    private int curWidth = 0;
    private boolean flinging = false;
    /**
     * Pixels per dp, refreshed by resChanged and used by dpToPx.
     */
    private float density;
    private LogListener logListener;
    private Context context;
    private Resources res;
    private SharedPreferences prefs;
    private String deviceId;
    /**
     * getTag uses this to skip stack frames whose class name starts with this class's name, which
     * also covers its anonymous inner classes.
     */
    private String className = getClass().getName();
    private BackupManager backupManager;

    /**
     * Builds the id sent with each remote log entry. The given id and the device name are joined
     * with a dash, so abc on a Pixel 4 gives abc-Pixel 4; a null id gives the device name alone.
     */
    public ResourceUtil(String deviceid) {
        if (deviceid != null) {
            deviceId = deviceid + "-" + getDeviceName();
        } else {
            deviceId = getDeviceName();
        }
    }

    /**
     * Both logging flags live in shared preferences, so they persist across launches, and each
     * change reruns resChanged through the preference listener.
     */
    public boolean isLogcatting() {
        return getBooleanPref(R.string.pref_use_logcat);
    }

    public void setLogcatting(boolean logcatting) {
        putPref(R.string.pref_use_logcat, logcatting);
    }

    public boolean isLogging() {
        return getBooleanPref(R.string.pref_logging);
    }

    public void setLogging(boolean logging) {
        putPref(R.string.pref_logging, logging);
    }

    /**
     * Walks the current stack and returns the simple name of the first class that is not this one,
     * for use as a log tag. A frame in com.example.MainActivity$1 yields MainActivity once the $1
     * suffix is removed and the package is cut at the last dot. Returns ?? when every frame
     * belongs to this class.
     */
    final String getTag() {
        String s;

        // Search the stack for the class that called ResourceUtil
        for (StackTraceElement el : new Throwable().getStackTrace()) {
            String tag = el.getClassName();
            if (tag.startsWith(className)) continue; // ignore methods in ResourceUtil

            // Clean anonymous classes
            Matcher m = ANONYMOUS_CLASS.matcher(tag);
            if (m.find()) tag = m.replaceAll("");

            s = tag.substring(tag.lastIndexOf('.') + 1);
            return s;
        }
        s = "??";
        return s;
    }

    /**
     * Get the default unit for the given parameter
     *
     * @param category - category name
     * @return String unit name
     */
    public String getDefaultUnit(String category) {
        // Reads the preference named by the units default prefix plus the category. When that is
        // empty, it falls back to the first entry of a string-array resource named after the
        // category, or null when no such array exists.
        String dflt;
        String prefix = res.getString(R.string.units_default_prefix) + category;
        dflt = getPref(prefix);
        if (dflt.equals("")) {                    // no default...
            int id = res.getIdentifier(category, "array", context.getPackageName());
            if (id == 0) dflt = null;             // no return unit specified
            else {                                  // default to first unit specified...
                String[] units = res.getStringArray(id);
                // Relies on the array having at least one entry; an empty array throws
                // ArrayIndexOutOfBoundsException here.
                dflt = units[0];
            }
        }
        return dflt;
    }

    /**
     * Converts the value to the category's default unit and formats it with the US locale. Values
     * below 10, negatives included, keep one decimal and larger ones keep none, so 3.14 gives 3.1
     * and 12.6 gives 13.
     */
    public String toDefaultUnit(String category, float value) {
        String format;
        String dflt = getDefaultUnit(category);
        float converted = Units.convertTo(value, dflt);
        if (converted < 10)
            format = "%.1f";
        else
            format = "%.0f";
        return String.format(Locale.US, format, converted);
    }

    public void setLogListener(LogListener logListener) {
        this.logListener = logListener;
    }

    /**
     * Called after each line is written and flushed to the log file, so a view showing the log can
     * refresh.
     */
    public interface LogListener {
        void logUpdated();
    }

    /**
     * One time initialization...
     *
     * @param con the application context
     */
    public void onCreate(final CJApp con) {
        // Every preference, resource and logging call reads context, res or prefs, so this must
        // run before any of them.
        context = con.getApplicationContext();
        // backupManager is created before resChanged because resChanged calls its dataChanged.
        backupManager = new BackupManager(con);
        LOGID = context.getClass().getSimpleName();
        LOGFILE = LOGID + ".log";
        // Loads res, density and prefs and opens the log file if logging is on. It must come
        // before getUUID and the listener registration, which both need prefs.
        resChanged();
        if (deviceId == null) {
            // The first eight characters of the stored UUID keep the id short and the same across
            // launches.
            deviceId = getUUID().substring(0, 8) + "-" + getDeviceName();
        }
        // From here on each preference change, including the putPref calls below, reruns
        // resChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);

        Point size = new Point();
        WindowManager w = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getSize(size);

        // Takes the longer screen side so the width suits either orientation, then caps it; a
        // 1080x2340 display gives 2340, which is capped to 1024.
        maxWidth = size.x;
        if (size.y > maxWidth) maxWidth = size.y;
        if (maxWidth > MAX_MAX_WIDTH) maxWidth = MAX_MAX_WIDTH;

        // initialize these extra preference items, in case they are being logged
        if (con.isDebug()) {
            setLogcatting(true);
            setLogging(true);
            // The thread creates messageQueue and sends a STARTUP line. It then stores the
            // debug-features flag and loops, blocking on take and sending each queued message in
            // order until it is interrupted.
            Thread syslogger = new Thread(new Runnable() {
                @Override
                public void run() {
                    messageQueue = new LinkedBlockingQueue<>(MAX_QUEUE);
                    // %1$tF and %1$tT format the one millisecond timestamp as date and time.
                    String message = String.format(Locale.US, "\n\n%1$tF %1$tT %2$s: %3$s\n", System.currentTimeMillis(), getDeviceName(), "STARTUP");
                    sendLog(message);
                    debugFeatures = true;
                    // Storing the flag fires the preference listener, and resChanged reloads
                    // debugFeatures from this same key, so the field and the preference stay in
                    // step.
                    putPref(R.string.pref_debugfeatures, debugFeatures);
                    try {
                        for (; ; ) {
                            message = messageQueue.take();
                            sendLog(message);
                        }

                    } catch (InterruptedException e) {
                        //Thread interrupted.. probably time to end.
                    }
                }
            });
            syslogger.start();
        }
    }

    /**
     * Sends one message as the query string of a HEAD request, so no body is sent. Returns true
     * only for status 200 through 399. Timeouts, connection errors and encoding errors are all
     * IOExceptions and give false. This is blocking network I/O and is called only from the syslog
     * thread.
     */
    private boolean sendLog(String message) {
        boolean success = false;
        try {
            String postData = "?device=" + URLEncoder.encode(deviceId, CHARSETNAME);
            postData += "&message=" + URLEncoder.encode(message, CHARSETNAME);

            URL url = new URL(SYSLOGGER + postData);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("HEAD");
            int rc = connection.getResponseCode();
            connection.disconnect();
            success = 200 <= rc && rc <= 399;   // any success or redirect code counts
        } catch (IOException ignored) {
        }
        return success;
    }

    public int getMaxImageWidth() {
        return maxWidth;
    }

    public boolean isDebugFeatures() {
        return debugFeatures;
    }

    /**
     * This method takes an URL as parameter and looks up the MIME type
     * associated with its file extension.
     *
     * @param url The URL as a String.
     * @return Return the asked MIME type or "application/octet-stream" if the
     * MIME type cannot be found
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        // Used whenever no type is known for the extension.
        if (type == null) type = "application/octet-stream";
        return type;
    }

    public static boolean isImageType(String type) {
        // Matches any MIME type starting with image, such as image/png; null gives false.
        return type != null && type.startsWith("image");
    }

    /**
     * Refreshes cached resources, density and preferences, and tells the backup manager that
     * preference data changed. It runs from onCreate and after every preference change. The log
     * writer is opened only once, and only if logging is enabled at that moment. Private mode
     * replaces any existing file, and later calls leave an open writer in place.
     */
    public void resChanged() {
        res = context.getResources();
        density = res.getDisplayMetrics().density;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        debugFeatures = getBooleanPref(R.string.pref_debugfeatures);
        backupManager.dataChanged();
        if (isLogging() && logWriter == null) {
            try {
                logWriter = new OutputStreamWriter(context.openFileOutput(LOGFILE, Context.MODE_PRIVATE));
            } catch (IOException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }

    public String getLogfile() {
        return LOGFILE;
    }

    /**
     * @return String of last n=8K characters of the log
     */
    public String getLog() {
        String s;
        try {
            File file = new File(context.getFilesDir(), LOGFILE);
            InputStreamReader reader = new InputStreamReader(context.openFileInput(LOGFILE));
            // The skip uses the file's byte length. For ASCII text, a 10,000-byte file skips 1,808
            // characters, leaving the last 8,192.
            if (file.length() > LOGMAX) reader.skip(file.length() - LOGMAX);
            char[] buf = new char[LOGMAX];
            int cnt = reader.read(buf, 0, LOGMAX);
            reader.close();
            // A single read may return fewer characters than asked for. An empty file gives an
            // empty string, and an I/O error returns its message text instead of the log.
            s = cnt <= 0 ? "" : new String(buf, 0, cnt);
        } catch (IOException e) {
            s = e.toString();
        }
        return s;
    }

    /**
     * @return Path the external copy of the log
     */
    public String copyLog() {
        // Appends the private log to a file of the same name in the public Downloads directory, so
        // repeated copies pile up rather than replace each other. Returns the copy's path, or on
        // failure logs the exception and returns its text.
        File outf = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), LOGFILE);

        String s;
        try {
            OutputStream output = new FileOutputStream(outf, true);
            InputStream input = context.openFileInput(LOGFILE);

            byte[] buffer = new byte[32768];
            int cnt;
            while ((cnt = input.read(buffer)) > 0) {
                output.write(buffer, 0, cnt);
            }
            output.close();
            input.close();
            s = outf.getPath();
        } catch (IOException e) {
            addMessage(TAG, "%s", e.toString());
            s = e.toString();
        }
        return s;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public void removePref(String pref) {
        prefs.edit().remove(pref).apply();
    }

    /**
     * Resolves the string resource id to the preference key; the other id-based accessors follow
     * the same pattern.
     */
    public void removePref(int id) {
        String pref = context.getString(id);
        removePref(pref);
    }

    public Resources getRes() {
        return res;
    }

    public String getPref(int id, String deflt) {
        String name = context.getString(id);
        return getPrefs().getString(name, deflt);
    }

    @NonNull
    public String getPref(int id) {
        return getPref(id, "");
    }

    @NonNull
    public String getPref(String name) {
        return getPrefs().getString(name, "");
    }

    /**
     * Dates are stored as millisecond strings by putPref(String, Date). A missing key parses the
     * default, so dflt 0 gives the epoch, while a non-numeric stored string throws
     * NumberFormatException.
     */
    public Date getDatePref(int id, long dflt) {
        String name = context.getString(id);
        String s = getPrefs().getString(name, Long.toString(dflt));
        return s == null ? new Date() : new Date(Long.parseLong(s));
    }

    /**
     * @param id   reference
     * @param deflt value if not found
     * @return result of searching for id
     */
    public long getLongPref(int id, long deflt) {
        return getLongPref(context.getString(id), deflt);
    }

    /**
     * Get the long preference value for "name"
     *
     * @param name  name of value to get
     * @param deflt value if name not set
     * @return value found
     */
    public long getLongPref(String name, long deflt) {
        long value;
        // Values are normally stored as strings. If the key holds a native long, getString throws
        // ClassCastException; the catch reads it with getLong and rewrites it as a string, so the
        // next read takes the first path. A non-numeric string throws NumberFormatException to the
        // caller.
        try {
            String s = getPrefs().getString(name, Long.toString(deflt));
            value = Long.parseLong(s);
        } catch (ClassCastException ex) {
            value = getPrefs().getLong(name, deflt);
            putPref(name, value);
        }
        return value;
    }

    public float getFloatPref(int id, float deflt) {
        // Unlike the int and long accessors, floats are read and written as the native float type,
        // so a key stored as a string throws ClassCastException here.
        String name = context.getString(id);
        return getPrefs().getFloat(name, deflt);
    }

    public float getFloatPref(String name, float deflt) {
        return getPrefs().getFloat(name, deflt);
    }

    /**
     * @param id   reference
     * @param deflt default value
     * @return result of searching for id
     */
    public int getIntPref(int id, int deflt) {
        String name = context.getString(id);
        return getIntPref(name, deflt);
    }

    public int getIntPref(String name, int deflt) {
        // Same string-first read and conversion as getLongPref, using getInt for entries stored
        // natively.
        int value;
        try {
            String s = getPrefs().getString(name, Integer.toString(deflt));
            value = Integer.parseInt(s);
        } catch (ClassCastException ex) {
            value = getPrefs().getInt(name, deflt);
            putPref(name, value);
        }
        return value;
    }

    /**
     * @param id reference
     * @return result of searching for id
     */
    public int getIntPref(int id) {
        return getIntPref(id, 0);
    }

    /**
     * Get the boolean preference value for "name"
     *
     * @param name  name of value to get
     * @param deflt value if name not set
     * @return value found
     */
    public boolean getBooleanPref(String name, boolean deflt) {
        boolean value;
        // This is the reverse of the int case: booleans are stored natively, and a key found
        // holding a string is converted and rewritten. Any string other than false counts as true,
        // so true, yes and an empty string all become true.
        try {
            value = getPrefs().getBoolean(name, deflt);
        } catch (ClassCastException ex) {
            String s = getPrefs().getString(name, Boolean.toString(deflt));
            putPref(name, !s.equals("false"));
            value = !s.equals("false");
        }
        return value;
    }

    /**
     * Get the boolean preference value for "name"
     *
     * @param name name of value to get
     * @return value found
     */
    public boolean getBooleanPref(String name) {
        return getBooleanPref(name, false);
    }

    /**
     * @param id reference
     * @return result of searching for id
     */
    public boolean getBooleanPref(int id) {
        return getBooleanPref(id, false);
    }

    /**
     * @param id   reference
     * @param deflt value if not found
     * @return result of searching for id
     */
    public boolean getBooleanPref(int id, boolean deflt) {
        String name = context.getString(id);
        return getBooleanPref(name, deflt);
    }

    /**
     * Puts value in shared preferences under key formed by id
     *
     * @param id    reference
     * @param value new value
     */
    public void putPref(int id, boolean value) {
        putPref(context.getString(id), value);
    }

    public void putPref(String name, Date value) {
        // Stores the time as milliseconds in a string, the form getDatePref parses.
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString(name, Long.toString(value.getTime()));
        edit.apply();
    }

    /**
     * Puts value in shared preferences under key formed by id
     *
     * @param id    reference
     * @param value new value
     */
    public void putPref(int id, Date value) {
        putPref(context.getString(id), value);
    }

    /**
     * Puts value in shared preferences under key formed by id
     *
     * @param id    reference
     * @param value new value
     */
    public void putPref(int id, long value) {
        String name = context.getString(id);
        putPref(name, value);
    }

    /**
     * Puts value in shared preferences under key formed by id
     *
     * @param id    reference
     * @param value new value
     */
    public void putPref(int id, int value) {
        String name = context.getString(id);
        putPref(name, value);
    }

    /**
     * Puts value in shared preferences under key formed by id
     *
     * @param id    reference
     * @param value new value
     */
    public void putPref(int id, String value) {
        String name = context.getString(id);
        putPref(name, value);
    }

    public void putPref(String name, String value) {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString(name, value);
        edit.apply();
    }

    /**
     * Uppercases only the first character and keeps the rest as is. Null or empty input gives an
     * empty string, and a string that already starts in uppercase comes back unchanged.
     */
    protected static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Joins manufacturer and model without repeating a prefix, so manufacturer Google with model
     * Pixel 4 gives Google Pixel 4; a model that already starts with the manufacturer name is only
     * capitalized. The prefix check is case-sensitive. If the result starts with Unknown or is
     * empty, the Android release string is used instead.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            model = capitalize(model);
        } else {
            model = capitalize(manufacturer) + " " + model;
        }
        if (model.startsWith("Unknown") || model.equals("")) model = Build.VERSION.RELEASE;
        return model;
    }

    /**
     * @return maintained status of network availability
     */
    public Boolean isNetAvailable() {
        // Returns only the flag last set through setNetAvailable; nothing here probes the network.
        return netActive;
    }

    /**
     * Get UUID of system. Randomly generated if necessary - stored in shared prefs
     *
     * @return UUID
     */
    public String getUUID() {
        // Creates and stores a random UUID on the first call, so later calls and launches return
        // the same value for as long as the preference lasts.
        String uuid = getPref(R.string.uuid);
        if (uuid == null || uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            putPref(R.string.uuid, uuid);
        }
        return uuid;
    }

    public void setNetAvailable(boolean b) {
        netActive = b;
    }

    protected void addMessage(String tag, String message, Object... args) {
        // Nothing is logged unless logging is enabled. A null tag is replaced by the calling class
        // name from getTag, and the message is formatted only when args are given, so a bare
        // percent sign passes through unchanged without args.
        if (!isLogging()) return;
        if (tag == null) tag = getTag();
        if (args.length != 0) message = String.format(message, args);
        // The Logcat flag is read on every call, so changing the preference takes effect at once.
        if (getBooleanPref(R.string.pref_use_logcat)) {
            Log.d(LOGID+":"+tag, message);
        }
        // Each line gets a date, time and tag prefix and a trailing newline. It is then offered to
        // the remote queue if that exists, and written and flushed to the log file, after which
        // the listener is notified.
        message = String.format(Locale.US, "%1$tF %1$tT %2$s: %3$s\n", System.currentTimeMillis(), tag, message);
        if (messageQueue != null) {
            messageQueue.offer(message);
        }
        if (logWriter != null) {
            try {
                logWriter.write(message);
                logWriter.flush();
                if (logListener != null) logListener.logUpdated();
            } catch (IOException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }

    /**
     * Remote log an exception
     *
     * @param msg message of the exception to log
     */
    public static void remoteLogException(String msg) {
        // Wraps the text in a new Exception so it takes the same ACRA path.
        remoteLogException(new Exception(msg));
    }

    /**
     * Remote log exception
     * @param e exception to log
     */
    public static void remoteLogException(Exception e) {
        // Sends the exception through ACRA without ending the app. Any exception from getting or
        // using the reporter is swallowed, so this call does not throw it.
        try {
            ErrorReporter rep = ACRA.getErrorReporter();
            rep.handleSilentException(e);
        } catch (Exception ignored) {
            //probably wasn't properly initialized
        }
    }

    /**
     * Log message to logs, replacing %s with args, and sending to remote log
     *
     * @param message format of message
     * @param args    args
     */
    public static void logMsg(String message, Object... args) {
        // Passes a null tag so addMessage takes the tag from the calling class;
        // CJApp.getResourceUtil must return an instance whose onCreate has run.
        CJApp.getResourceUtil().addMessage(null, message, args);
    }

    /**
     * Log message to Logcat, and log if necessary
     *
     * @param tag     Use same tag as Logcat debugging (in case of use)
     * @param message format of String
     * @param args    args for message
     * @deprecated use logMsg directly
     */
    @Deprecated
    public static void logd(String tag, String message, Object... args) {
        CJApp.getResourceUtil().addMessage(tag, message, args);
    }

    /**
     * Log message and present snackbar with message
     *
     * @param message  message format as defined in String.format() - including additional args
     * @param snackbar view on which the snackbar is displayed
     * @param args     optional args for message
     */
    @UiThread
    public static void showMessage(View snackbar, String message, Object... args) {
        CJApp.getResourceUtil().addMessage(null, message, args);
        // The message is formatted again here because addMessage formats only its own copy; the
        // snackbar shows the same text that was logged.
        Snackbar.make(snackbar,(args.length == 0) ? message : String.format(message, args), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Called when a shared preference changed
     * <p/>
     * Reloads resources and preferences, and notifies the backup manager
     *
     * @param sharedPreferences changed
     * @param key               of requested item
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reloads everything whatever the key. So every preference write, including the
        // conversions done inside the getters, also notifies the backup manager.
        resChanged();
    }

    public static boolean isExternalStorageRemovable() {
        // The platform check does not exist before API 9, so older devices are treated as having
        // removable storage.
        return Build.VERSION.SDK_INT < 9 || Environment.isExternalStorageRemovable();
    }

    public void putPref(String name, boolean value) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putBoolean(name, value);
        edit.apply();
    }

    public void putPref(int id, float value) {
        putPref(context.getString(id), value);
    }

    public void putPref(String name, float value) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putFloat(name, value);
        edit.apply();
    }

    public void putPref(int id, @NonNull Iterable<String> values) {
        putPref(context.getString(id), values);
    }

    public void putPref(String name, @NonNull Iterable<String> values) {
        // Stores the strings as JSON array text, which getStringList reads back; the list a, b
        // becomes ["a","b"].
        JSONArray jar = new JSONArray();
        for (String s : values) {
            jar.put(s);
        }
        putPref(name, jar.toString());
    }

    @NonNull
    public List<String> getStringList(int id) {
        return getStringList(context.getString(id));
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    public List<String> getStringList(String name) {
        String v = getPref(name);
        // A missing key, an empty value or text that is not a JSON array all give an empty list,
        // never null.
        List<String> values = new ArrayList<>();
        if (v != null && !v.isEmpty()) {
            try {
                JSONArray jar = new JSONArray(v);
                for (int i = 0; i != jar.length(); i++) {
                    values.add(jar.getString(i));
                }
            } catch (JSONException ignored) {
            }
        }
        return values;
    }

    public void putPref(int id, JSONAble obj) {
        putPref(context.getString(id), obj);
    }

    public void putJSONPref(int id, @NonNull Iterable<? extends JSONAble> list) {
        putJSONPref(context.getString(id), list);
    }

    public void putJSONPref(String name, @NonNull Iterable<? extends JSONAble> list) {
        // Every item is serialized before the editor is touched, so if any toJSON throws, nothing
        // is written, the old value stays and the error is logged.
        JSONArray jar = new JSONArray();
        try {
            for (JSONAble j : list)
                jar.put(j.toJSON());
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.remove(name);
            edit.putString(name, jar.toString());
            edit.apply();
        } catch (JSONException e) {
            logd(TAG, "JSONException reading \"%s\" from sharedPrefs: %s", name, e.getMessage());
        }
    }

    public void putPref(String name, JSONAble obj) {
        try {
            SharedPreferences.Editor edit = getPrefs().edit();
            edit.remove(name);
            edit.putString(name, obj.toJSON().toString());
            edit.apply();
        } catch (JSONException e) {
            logd(TAG, "JSON Exception writing \"%s\" to sharedPrefs: %s", name, e.getMessage());
        }
    }

    @Nullable
    public JSONAble getPref(int id, Class<? extends JSONAble> clazz) {
        return getPref(context.getString(id), clazz);
    }

    @Nullable
    public JSONAble getPref(String name, Class<? extends JSONAble> clazz) {
        // Makes an instance with the class's no-argument constructor and fills it through
        // fromJSON. Returns null when the key is missing or empty, the text is not a JSON object,
        // or the class cannot be instantiated; these failures are logged or printed, not thrown.
        String j = getPrefs().getString(name, "");
        JSONAble obj = null;
        if (!j.isEmpty()) {
            //noinspection TryWithIdenticalCatches
            try {
                JSONObject jobj = new JSONObject(j);
                JSONAble able = clazz.newInstance();
                able.fromJSON(jobj);
                obj = able;
            } catch (JSONException e) {
                logd(TAG, "JSONException reading \"%s\" from sharedPrefs: %s", name, e.getMessage());
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                logd(TAG, "IllegalAccessException reading \"%s\" from sharedPrefs: %s", name, e.getMessage());
            }
        }
        return obj;
    }

    public ArrayList<? extends JSONAble> getListPref(int id, Class<? extends JSONAble> clazz) {
        return getListPref(context.getString(id), clazz);
    }

    public ArrayList<? extends JSONAble> getListPref(String name, Class<? extends JSONAble> clazz) {
        String j = getPrefs().getString(name, "");
        // Unlike getStringList, this returns null, not an empty list, when the key is missing or
        // any element fails. Items go into a separate list that is assigned only after all of them
        // succeed, so a partial list is never returned.
        ArrayList<JSONAble> list = null;
        if (!j.isEmpty()) {
            //noinspection TryWithIdenticalCatches
            try {
                JSONArray jar = new JSONArray(j);
                ArrayList<JSONAble> items = new ArrayList<>();
                for (int i = 0; i != jar.length(); i++) {
                    JSONObject jobj = jar.getJSONObject(i);
                    JSONAble obj = clazz.newInstance();
                    obj.fromJSON(jobj);
                    items.add(obj);
                }
                list = items;
            } catch (JSONException e) {
                logd(TAG, "JSONException reading \"%s\" from sharedPrefs: %s", name, e.getMessage());
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                logd(TAG, "IllegalAccessException reading \"%s\" from sharedPrefs: %s", name, e.getMessage());
            }
        }
        return list;
    }

    /**
     * Integers here and longs below are stored as decimal strings, which the matching getters
     * parse; 42 is stored as the text 42.
     */
    public void putPref(String name, int value) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove(name);
        edit.putString(name, Integer.toString(value));
        edit.apply();
    }

    public void putPref(String name, long value) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove(name);
        edit.putString(name, Long.toString(value));
        edit.apply();
    }

    public int getCurWidth() {
        // Zero means no current width has been reported, so the maximum image width stands in.
        return curWidth == 0 ? maxWidth : curWidth;
    }

    public void setCurWidth(int curWidth) {
        this.curWidth = curWidth;
    }

    public boolean isFlinging() {
        return flinging;
    }

    public void setFlinging(boolean flinging) {
        this.flinging = flinging;
    }

    public void ask(String question, Activity context, AnswerCallback callback) {
        // Shorthand with fixed Yes and No labels.
        ask(question, "Yes", "No", context, callback);
    }

    public void ask(String question, String yes, String no, Activity context, final AnswerCallback callback) {
        // Both buttons share one listener that maps the positive button to true and the negative
        // one to false, then dismisses the dialog. A null no label shows only the positive button
        // and leaves the dialog cancelable, and cancelling it never calls the callback. With both
        // buttons shown, the dialog cannot be cancelled, so the user must pick one.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (callback != null) callback.answer(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (callback != null) callback.answer(false);
                        break;
                }
                dialog.dismiss();
            }
        };
        builder.setMessage(question).setPositiveButton(yes, dialogClickListener);
        if (no != null) {
            builder.setNegativeButton(no, dialogClickListener);
            builder.setCancelable(false);
        }
        builder.show();
    }

    public File getDownloadDirectory() {
        // Returns a subdirectory named after LOGID inside the public Downloads directory, creating
        // it and any missing parents when absent; the File is returned whether or not creation
        // succeeded.
        File file = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        File file1 = new File(file, LOGID);
        if (!file1.exists())
            //noinspection ResultOfMethodCallIgnored
            file1.mkdirs();
        return file1;
    }

    public interface AnswerCallback {
        void answer(boolean answer);
    }

    public static int getAppVersion() {
        // Reads versionCode once and caches it. Because zero marks no cached value, an app whose
        // versionCode is 0 is looked up on every call. Failing to find the app's own package
        // throws a RuntimeException.
        if (appVersion == 0) {
            try {
                PackageInfo packageInfo = CJApp.getContext().getPackageManager()
                        .getPackageInfo(CJApp.getContext().getPackageName(), 0);
                appVersion = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // should never happen
                throw new RuntimeException("Could not get package name: " + e);
            }
        }
        return appVersion;
    }

    public static String getPackageName() {
        // Cached after the first lookup, which needs CJApp.getContext() to return a context.
        if (packageName == null)
            packageName = CJApp.getContext().getPackageName();
        return packageName;
    }

    public static String urlEncode(String s) {
        try {
            // Encodes for a URL query in UTF-8 and turns spaces into plus signs, so a b becomes
            // a+b. If the charset were unsupported, the input is logged and returned unchanged.
            s = URLEncoder.encode(s, CHARSETNAME);
        } catch (UnsupportedEncodingException e) {
            logd(TAG, "Weird - can't urlencode using %s", CHARSETNAME);
        }
        return s;
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel using the density cached by resChanged; at density 2.75, 10
        // dp is 27.5 and rounds to 28.
        return Math.round(dp * density);
    }

    public static void createSymlink(File link, File target) {
        // Reaches the platform's internal Libcore os object through reflection and calls its
        // symlink method with the target path first, making link point at target's absolute path.
        // Any failure, such as the class or method being absent on a platform version, is logged
        // and swallowed, so callers get no error signal.
        try {
            Class<?> libCoreClass = Class.forName("libcore.io.Libcore");

            Field osField = libCoreClass.getDeclaredField("os");
            osField.setAccessible(true);
            Object os = osField.get(null);

            Method method = os.getClass().getMethod("symlink", String.class, String.class);
            method.invoke(os, target.getAbsolutePath(), link.getAbsolutePath());
        } catch (Exception e) {
            logd(TAG, "Symlink failed: %s", e.toString());
        }
    }
}
