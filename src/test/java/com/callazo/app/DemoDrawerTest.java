/*
 * Starts demo mode, then moves between the drawer's three pages. After about a minute of flight it
 * stops the session through the drawer. Stop and serial log are enabled only while monitoring, and
 * stopping brings up the flight summary.
 */
package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;

import com.callazo.bluemax.app.R;
import com.callazo.ui.BlueMAXAppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A13 and A8: the drawer's pages and stop, and the flight summary at the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class DemoDrawerTest extends AppSession {
    @Test
    public void drawerSwitchesPagesAndStopShowsSummary() throws Exception {
        BlueMAXAppDelegate delegate = startDemo();
        // Demo start asks for the initial fuel. Cancelling the prompt lets the session run.
        AppHost.await("Initial fuel").cancel();
        NavigationView drawer = activity.findViewById(R.id.left_drawer);
        ViewPager pager = activity.findViewById(R.id.container);
        // Both items are enabled while the demo is monitoring.
        assertTrue(drawer.getMenu().findItem(R.id.action_stop).isEnabled());
        assertTrue(drawer.getMenu().findItem(R.id.action_serial_log).isEnabled());

        // Each drawer item selects its pager page: Bluetooth is 1, log files is 2 and gauges is 0.
        drawer.getMenu().performIdentifierAction(R.id.action_bluetooth, 0);
        AppHost.idle(300);
        assertEquals(1, pager.getCurrentItem());
        drawer.getMenu().performIdentifierAction(R.id.action_logfiles, 0);
        AppHost.idle(300);
        assertEquals(2, pager.getCurrentItem());
        drawer.getMenu().performIdentifierAction(R.id.action_gauges, 0);
        AppHost.idle(300);
        assertEquals(0, pager.getCurrentItem());

        // the demo flies a minute before it is stopped
        AppHost.idle(61000);
        // A prompt may be open after a minute of flight, so it is cancelled before the drawer
        // action runs.
        if (AppHost.dialog() != null) AppHost.dialog().cancel();
        drawer.getMenu().performIdentifierAction(R.id.action_stop, 0);
        AppHost.idle(500);
        assertFalse(delegate.isMonitoring());
        // Once monitoring stops, the drawer disables both items.
        assertFalse(drawer.getMenu().findItem(R.id.action_stop).isEnabled());
        assertFalse(drawer.getMenu().findItem(R.id.action_serial_log).isEnabled());
        AlertDialog summary = AppHost.await("Flight summary");
        // After just over a minute of flight, the summary shows the elapsed time as 00:01.
        assertNotNull(find(summary.getWindow().getDecorView(), "00:01"));
    }
}
