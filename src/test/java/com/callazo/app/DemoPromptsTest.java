/*
 * Runs the demo and walks through the prompts and interactions it raises. These are the
 * switch-tanks prompt, taps on the fuel and other boxes, the units dialog, the profile prompt and
 * an alarm message shown on the gauges. A message posted while the activity is stopped becomes a
 * notification instead. The steps run in order on one session, and each dialog must be cancelled
 * or pressed before the next one is awaited.
 */
package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.callazo.data.EmaxProfile;
import com.callazo.data.Message;
import com.callazo.ui.BlueMAXAppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collection;

/**
 * A6, A5 and A7: the in-flight prompts, the gauges page's taps, the units dialog and messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class DemoPromptsTest extends AppSession {
    @Test
    public void promptsTapsAndMessages() throws Exception {
        BlueMAXAppDelegate delegate = startDemo();
        AppHost.await("Initial fuel").cancel();
        // empty tanks and no selected tank: time to switch tanks, with the chime
        AppHost.await("Switch tanks").cancel();
        // The idle after the cancel lets the dialog close before the tap.
        AppHost.idle(300);

        // Tapping the fuel box brings the switch-tanks prompt back while the tanks are still
        // empty.
        tap("fuelGroup");
        AppHost.await("Switch tanks").cancel();
        AppHost.idle(300);

        tap("otherGroup");
        AlertDialog dialog = AppHost.await("Units");
        // OAT is the first choice: Celsius, Fahrenheit, Kelvin
        Spinner oatUnit = (Spinner) find(dialog.getWindow().getDecorView(), Spinner.class);
        // Index 1 changes the first spinner. The 1.5 s idle after OK lets the gauges take the new
        // unit.
        oatUnit.setSelection(1);
        AppHost.idle(200);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.idle(1500);
        // The OAT unit is read by reflection from the gauge's ranges object.
        assertEquals("\u00B0F", field(field(gauges(), "oat"), "ranges").getClass().getMethod("getUnit").invoke(field(field(gauges(), "oat"), "ranges")).toString());

        // the profile prompt (for a source with none it comes with the first sample)
        EmaxProfile before = delegate.getEmaxSource().getProfile();
        delegate.askProfile();
        // askProfile shows the prompt at once. Accepting it replaces the source's profile with a
        // new SR22TN_G3 one.
        assertNotNull(AppHost.await("Choose profile for DEMO"));
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(before, delegate.getEmaxSource().getProfile());
        assertEquals(EmaxProfile.AircraftType.SR22TN_G3, delegate.getEmaxSource().getProfile().getType());

        Message high = new Message("High CHT #3", Message.Priority.ALARM);
        delegate.postMessage(high);
        AppHost.idle(100);
        // The message view's queue holds the messages on display. Tapping the view removes the
        // posted alarm from it.
        Collection<?> shown = (Collection<?>) field(field(gauges(), "messageView"), "queue");
        assertTrue(shown.contains(high));
        tap("messageView");
        assertFalse(shown.contains(high));

        // Pausing and stopping the main activity puts the app in the background, so the next
        // message becomes a notification.
        host.main.pause().stop();
        delegate.postMessage(new Message("High CHT #4", Message.Priority.ALARM));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's text is the message text.
        assertEquals("High CHT #4", shadowOf(notification).getContentText());
    }
}
