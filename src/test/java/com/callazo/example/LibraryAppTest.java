package com.callazo.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.HttpResponseCache;
import android.os.Environment;

import com.callazo.Utilities.R;
import com.callazo.androidutil.DiskLruImageCache;
import com.callazo.androidutil.History;
import com.callazo.androidutil.JSONAble;
import com.callazo.androidutil.ResourceUtil;
import com.callazo.androidutil.ServiceUtil;
import com.callazo.appframework.CJApp;
import com.callazo.logging.CrashLogger;
import com.callazo.standin.WebServices;
import com.callazo.utility.Parameter;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LibraryAppTest extends LibrarySession {
    /** A JSONAble as an app keeps one in the settings. */
    public static class Airport implements JSONAble {
        String code;

        /**
         * The settings reads below get only Airport.class, so a public no-argument constructor is
         * kept beside the one that takes a code.
         */
        public Airport() {
        }

        Airport(String code) {
            this.code = code;
        }

        @Override
        public JSONObject toJSON() throws JSONException {
            return new JSONObject().put("code", code);
        }

        @Override
        public void fromJSON(JSONObject json) throws JSONException {
            // getString throws JSONException when the key is missing, so a stored object without
            // "code" fails to load instead of giving a null code.
            code = json.getString("code");
        }
    }

    @Test
    public void appStartsWithCrashReportsCacheContentFolderAndService() throws Exception {
        assertTrue(ACRA.isInitialised());
        assertTrue(HttpResponseCache.getInstalled() != null);
        assertTrue(CJApp.getContentDir().isDirectory());
        // The service only runs once a request is made; STARTUP's answer is expected to carry 1 in
        // SERVICE_PARAM.
        CJApp.getScheduler().requestService(ServiceUtil.STARTUP);
        assertEquals(1, answer(ServiceUtil.STARTUP).getIntExtra(ServiceUtil.SERVICE_PARAM, -1));
        // Temp files are named with the app's name as prefix and the given suffix.
        assertTrue(CJApp.getTempFile(".tmp").getName().startsWith("ExampleApp"));
    }

    @Test
    public void settingsKeepEveryTypeAndMigrateOldEntries() throws Exception {
        ResourceUtil util = CJApp.getResourceUtil();
        SharedPreferences prefs = util.getPrefs();
        // Values written straight into the preferences as int, long and string can still be read
        // through the typed getters. After those reads the int and long are found stored as the
        // strings "5" and "7", which is the migration the test name speaks of.
        prefs.edit().putInt("count", 5).putLong("stamp", 7L).putString("flag", "yes").apply();
        assertEquals(5, util.getIntPref("count", 0));
        assertEquals("5", prefs.getString("count", null));
        assertEquals(7L, util.getLongPref("stamp", 0));
        assertEquals("7", prefs.getString("stamp", null));
        // The string "yes" reads as true, and afterwards it is also stored as a real boolean.
        assertTrue(util.getBooleanPref("flag"));
        assertTrue(prefs.getBoolean("flag", false));
        util.putPref("ratio", 1.5f);
        // A key may be a string resource id as well as a plain string; here the uuid resource key
        // holds a Date.
        util.putPref(R.string.uuid, new Date(1234L));
        util.putPref("names", Arrays.asList("a", "b"));
        util.putPref("home", new Airport("KPAO"));
        // putJSONPref stores the list as JSON, and getListPref rebuilds each element through
        // Airport's fromJSON, so item 1 comes back as KHAF.
        util.putJSONPref("trip", Arrays.asList(new Airport("KSQL"), new Airport("KHAF")));
        assertEquals(1.5f, util.getFloatPref("ratio", 0), 0);
        assertEquals(1234L, util.getDatePref(R.string.uuid, 0).getTime());
        assertEquals(Arrays.asList("a", "b"), util.getStringList("names"));
        assertEquals("KPAO", ((Airport) util.getPref("home", Airport.class)).code);
        assertEquals("KHAF", ((Airport) util.getListPref("trip", Airport.class).get(1)).code);
        // A list key that was never written reads as null, not as an empty list.
        assertNull(util.getListPref("none", Airport.class));
        util.removePref("names");
        // A removed string list, by contrast, reads as empty rather than null.
        assertTrue(util.getStringList("names").isEmpty());
    }

    @Test
    public void logGoesToFileAndRemoteLogUntilLoggingIsOff() throws Exception {
        ResourceUtil util = CJApp.getResourceUtil();
        // logMsg formats like String.format, and the stored line is prefixed with the calling
        // class's simple name, as the expected "LibraryAppTest: oil 80" shows.
        ResourceUtil.logMsg("oil %d", 80);
        assertTrue(util.getLog().contains("LibraryAppTest: oil 80\n"));
        // The remote log arrives in the background, so this polls up to 50 times at 100 ms, about
        // 5 s, before asserting.
        for (int i = 0; i < 50 && !String.join("", ExampleHost.web.syslog).contains("oil 80"); i++)
            Thread.sleep(100);
        assertTrue(String.join("", ExampleHost.web.syslog).contains("LibraryAppTest: oil 80"));
        // After setLogging(false), new messages no longer reach the log file.
        util.setLogging(false);
        ResourceUtil.logMsg("fuel %d", 20);
        assertFalse(util.getLog().contains("fuel"));
    }

    @Test
    public void defaultUnitIsTheSettingOrTheCategorysFirst() {
        ResourceUtil util = CJApp.getResourceUtil();
        // With no setting, each category's default is its first unit. For temperature that is °F,
        // so 100 converts to "212" with no decimals, while 1852 in distance converts to "1.0".
        assertEquals("°F", util.getDefaultUnit("temperature"));
        assertEquals("212", util.toDefaultUnit("temperature", 100f));
        assertEquals("1.0", util.toDefaultUnit("distance", 1852f));
        // The setting's key is units_default_ followed by the category name.
        util.putPref("units_default_distance", "km");
        assertEquals("km", util.getDefaultUnit("distance"));
        // A category with no units has no default and gives null.
        assertNull(util.getDefaultUnit("colour"));
    }

    @Test
    public void helpersAnswerMimeTypeQuestionAndDownloadFolder() {
        // The MIME type comes from the URL's file extension; a name without one falls back to
        // application/octet-stream.
        assertEquals("image/png", ResourceUtil.getMimeType("http://host/a/picture.png"));
        assertEquals("application/octet-stream", ResourceUtil.getMimeType("http://host/a/file"));
        List<Boolean> said = new ArrayList<>();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // ask shows a dialog and hands the chosen answer to the callback; pressing the negative
        // button delivers false.
        CJApp.getResourceUtil().ask("Fly?", activity, said::add);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The answer reaches the callback only after the looper runs, so the list is checked after
        // idling.
        ExampleHost.idle(50);
        assertEquals(Collections.singletonList(false), said);
        File downloads = CJApp.getResourceUtil().getDownloadDirectory();
        // The download folder is a subfolder named after the app inside the public Downloads
        // directory, and it exists once it has been asked for.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ExampleApp"), downloads);
        assertTrue(downloads.isDirectory());
    }

    @Test
    public void historyKeepsTwentyNewestWithoutRepeatsAndFilters() {
        // Twenty-one entries go in, then K5 again. The list holds at most 20, newest first, and a
        // repeated key moves to the front with its new summary instead of appearing twice, so K20
        // is second.
        History history = new History("recent", RuntimeEnvironment.getApplication());
        for (int i = 0; i < 21; i++)
            history.add("K" + i, "data" + i, "summary " + i);
        history.add("K5", "data5", "again");
        assertEquals(20, history.getCount());
        assertEquals("again", history.getSummary(0));
        assertEquals("K20", history.getKey(1));
        // save writes the list under the name "recent", and a new History with that name reads it
        // back, keeping K5's value data5.
        history.save();
        History saved = new History("recent", RuntimeEnvironment.getApplication());
        assertEquals(20, saved.getCount());
        assertEquals("data5", saved.getValue(0));
        // "k1" matches K1 and K10 to K19, which makes 11 entries, so the match ignores case. The
        // filter publishes its result through the looper, hence the idle.
        saved.getFilter().filter("k1");
        ExampleHost.idle(100);
        assertEquals(11, saved.getCount());
    }

    @Test
    public void imageCacheKeepsClearsAndKeepsAgain() throws Exception {
        CJApp.clearCache();   // nothing cached yet: nothing to clear
        DiskLruImageCache cache = CJApp.getImageCache();
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        cache.put("red", red);
        assertTrue(cache.contains("red"));
        assertEquals(Color.RED, cache.getBitmap("red").getPixel(1, 1));
        // delete removes the stored entries, yet the cache still accepts put afterwards;
        // clearCache empties it the same way.
        cache.delete();
        assertFalse(cache.contains("red"));
        cache.put("red", red);
        cache.clearCache();
        assertFalse(cache.contains("red"));
        // The cache is still usable after clearCache.
        cache.put("blue", red);
        assertTrue(cache.contains("blue"));
    }

    @Test
    public void crashLoggerPostsReportWithItsFiles() throws Exception {
        // The file is sent with the report as a form field named after the file, notes.txt.
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileWriter out = new FileWriter(notes)) {
            out.write("left tank low");
        }
        int before = ExampleHost.web.reports.size();
        // Each extra Parameter becomes a form field too, here TAIL=N123AB.
        CrashLogger logger = new CrashLogger("Example", "10", Collections.singletonList(new Parameter("TAIL", "N123AB")));
        logger.remoteLog(new IllegalStateException("gauge stuck"), "after start", notes);
        // Posting happens in the background, so this polls up to about 5 s for a new report.
        for (int i = 0; i < 50 && ExampleHost.web.reports.size() == before; i++)
            Thread.sleep(100);
        logger.close();
        Thread.sleep(300);
        CrashLogger.requestLog("after close");   // dropped, as the logger is closed
        // The report at index before is the one this test caused, since earlier tests may already
        // have posted others.
        String form = ExampleHost.web.reports.get(before);
        assertEquals("left tank low", WebServices.field(form, "notes.txt"));
        assertEquals("after start", WebServices.field(form, "MESSAGE"));
        assertEquals("N123AB", WebServices.field(form, "TAIL"));
        assertTrue(WebServices.field(form, "STACK_TRACE").contains("gauge stuck"));
    }
}
