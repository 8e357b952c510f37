/*
 * Connects once to an advertising BlueMaxAdapter and accepts the profile dialog. It then restarts
 * the app with advertising off, so the only way back is through the saved address. Finally it
 * drops the link and later refuses connections, checking the gauges page's message queue and the
 * toast for each.
 */
package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.callazo.data.Message;
import com.callazo.logging.CJLog;
import com.callazo.standin.BlueMaxAdapter;
import com.callazo.ui.BlueMAXAppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

/**
 * A3 and A4 with a saved device: the next start reconnects; a dropped link and a failed connect
 * are reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class ReconnectTest extends AppSession {
    @Test
    public void savedDeviceReconnectsAndLostLinkIsReported() throws Exception {
        BlueMaxAdapter adapter = new BlueMaxAdapter(DeviceTest.ADDRESS, "BlueMAX N123AB");
        adapter.advertise(true);
        host = new AppHost();
        host.start();
        assertNotNull(AppHost.await("Choose profile"));
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        // With advertising off, a scan could not find the adapter.
        adapter.advertise(false);
        // the next start connects to the saved device without a scan
        activity = host.restart();
        assertFalse(adapter.isConnected());
        // Polls up to 50 times at 100 ms, five seconds in all, for the connection.
        for (int i = 0; i < 50 && !adapter.isConnected(); i++)
            AppHost.idle(100);
        assertTrue(adapter.isConnected());
        AppHost.idle(1500);
        // The queue is read by reflection before the drop and kept, so its contents can be checked
        // afterwards.
        Collection<?> messages = (Collection<?>) field(field(gauges(), "messageView"), "queue");

        adapter.dropLink();
        AppHost.idle(1500);
        assertTrue(CJLog.getLog(), messages.contains(Message.CONNECTION_FAILED));

        adapter.refuseConnections(true);
        BlueMAXAppDelegate.getDelegate().setDevice(DeviceTest.ADDRESS);
        // setDevice starts a connect that the adapter refuses; the loop waits up to five seconds
        // for the failure toast.
        for (int i = 0; i < 50 && !"Connection to BlueMAX N123AB failed".equals(ShadowToast.getTextOfLatestToast()); i++)
            AppHost.idle(100);
        assertEquals("Connection to BlueMAX N123AB failed", ShadowToast.getTextOfLatestToast());
    }
}
