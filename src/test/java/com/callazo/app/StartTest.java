/*
 * Starts the app through AppHost and checks the result from the outside. The splash activity must
 * be finishing, the main activity's pager must have three pages and the drawer's stop entry must
 * be disabled. Both the app's delegate and the service's delegate must exist.
 */
package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;

import com.callazo.bluemax.app.R;
import com.callazo.bluemax.app.activity.BlueMAXActivity;
import com.callazo.ui.BlueMAXAppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A1: the launcher opens the main screen with its three pages and drawer; the service is bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenWithPagesDrawerAndService() {
        AppHost host = new AppHost();
        BlueMAXActivity activity = host.start();
        // The splash activity must be finishing once the main screen is up.
        assertTrue(host.splash.get().isFinishing());
        ViewPager pager = activity.findViewById(R.id.container);
        assertEquals(3, pager.getAdapter().getCount());
        NavigationView drawer = activity.findViewById(R.id.left_drawer);
        // With nothing monitored yet, stop is not offered.
        assertFalse(drawer.getMenu().findItem(R.id.action_stop).isEnabled());
        assertNotNull(BlueMAXAppDelegate.getDelegate());
        assertNotNull(host.service.get().getDelegate());
    }
}
