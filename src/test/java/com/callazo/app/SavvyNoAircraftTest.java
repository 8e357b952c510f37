/*
 * Sets up a Savvy account with no aircraft, checks one engine log and starts a Savvy upload with
 * the right password, then accepts the empty aircraft picker.
 */
package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.callazo.bluemax.app.R;
import com.callazo.standin.WebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * A18 with a Savvy account that holds no aircraft: the empty picker ends the upload as cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class SavvyNoAircraftTest extends AppSession {
    @Test
    public void emptyAircraftPickerCancels() throws Exception {
        WebServices web = new WebServices();
        web.accounts.put("pilot@example.com", "secret");
        startWithoutScan();
        checkEngineLog("N123AB_20261201_100000.log");
        // The password matches the account, so the logon succeeds and the picker opens.
        savvy("secret");
        AppHost.await("Choose aircraft");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        // The toast still reads as completed; the cancel shows only in the status text, and no
        // file reaches Savvy.
        awaitToast("Upload completed");
        assertEquals("Savvy: Cancelled", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertTrue(web.savvyFiles.isEmpty());
        web.stop();
    }
}
