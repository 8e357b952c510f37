/*
 * Signs in to Dropbox through the browser and UriReceiver, then uploads one engine log. A second
 * upload reuses the stored token, and a third, without a token and with the sign-in denied,
 * reports an error. The WebServices and Browser instances are set up before the app starts, and
 * the web services are stopped at the end.
 */
package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import com.callazo.bluemax.app.R;
import com.callazo.bluemax.app.activity.UriReceiver;
import com.callazo.standin.Browser;
import com.callazo.standin.WebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * A19: Dropbox without a token signs in through the browser and UriReceiver, keeps the token and
 * uploads the checked files under /<type>/<name>; with the token it signs in no more; an error from
 * the sign-in ends in "Upload error".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class DropboxTest extends AppSession {

    @Test
    public void signInUploadStoredTokenAndError() throws Exception {
        WebServices web = new WebServices();
        Browser.install();
        startWithoutScan();
        // The checked log is the file the Dropbox button uploads.
        File log = checkEngineLog("N123AB_20261202_100000.log");

        activity.findViewById(R.id.dropbox).performClick();
        AppHost.idle(500);
        // Without a token, the button opens the browser for sign-in. browse must find that page,
        // and later finds none when the token is kept.
        assertNotNull(Browser.browse(UriReceiver.class));
        awaitToast("Upload completed");
        // The file goes under a folder named after its type in capitals, with the content that
        // checkEngineLog wrote.
        assertEquals("TIME,RPM\n", web.dropboxFiles.get("/ENGINE/" + log.getName()));
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("dropbox_token", null));

        web.dropboxFiles.clear();
        // Resetting the toasts keeps awaitToast from matching the first upload's "Upload
        // completed".
        ShadowToast.reset();
        activity.findViewById(R.id.dropbox).performClick();
        awaitToast("Upload completed");
        assertNull(Browser.browse(UriReceiver.class));
        assertEquals(1, web.dropboxFiles.size());

        // Removing the token forces a new sign-in, and dropboxDenies makes that sign-in fail.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("dropbox_token").commit();
        web.dropboxDenies = true;
        activity.findViewById(R.id.dropbox).performClick();
        AppHost.idle(500);
        assertNotNull(Browser.browse(UriReceiver.class));
        awaitToast("Upload error: denied");
        web.stop();
    }
}
