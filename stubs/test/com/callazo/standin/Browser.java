/*
 * Stand-in for the device's web browser, for the host's part of a sign-in: it answers the app's
 * VIEW intents for web pages, follows the page's redirects and, when they end at an app's URI,
 * hands that URI back to the app as the VIEW intent the manifest routes (here, to UriReceiver).
 */
package com.callazo.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Browser {
    private static final ComponentName BROWSER = new ComponentName("org.example.browser", "org.example.browser.Browse");

    /**
     * Installs the browser, so that web VIEW intents resolve.
     */
    public static void install() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(BROWSER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(BROWSER, filter);
    }

    /**
     * Opens the page the app last asked for, follows its redirects, and starts the app's activity
     * for the URI they end at.
     *
     * @return that activity, or null when the app asked for no page
     */
    public static Activity browse(Class<? extends Activity> receiver) throws IOException {
        Intent asked;
        do {
            asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (asked != null && !(Intent.ACTION_VIEW.equals(asked.getAction()) && asked.getData().getScheme().startsWith("http")));
        if (asked == null) return null;
        String url = asked.getData().toString();
        for (int i = 0; i < 10 && url.startsWith("http"); i++) {
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            page.setInstanceFollowRedirects(false);
            page.getResponseCode();
            String next = page.getHeaderField("Location");
            page.disconnect();
            if (next == null) return null;
            url = next;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return Robolectric.buildActivity(receiver, view).setup().get();
    }
}
