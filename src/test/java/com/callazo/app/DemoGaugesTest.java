/*
 * Checks that demo samples reach the gauges. Values appear, pressure altitude changes, fuel used
 * never decreases, and the rpm target is read back through reflection.
 */
package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.callazo.ui.BlueMAXAppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A9 and A5: demo samples move the gauges.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class DemoGaugesTest extends AppSession {
    @Test
    public void demoSamplesMoveTheGauges() throws Exception {
        BlueMAXAppDelegate delegate = startDemo();
        assertEquals("DEMO", delegate.getEmaxSource().getName());
        AppHost.await("Initial fuel").cancel();
        AppHost.idle(1000);
        String oat = value("oat"), palt = value("palt"), used = value("used");
        // A second of samples is enough for the OAT gauge to show text that is not blank.
        assertNotEquals("", oat.trim());
        AppHost.idle(4000);
        assertNotEquals(palt, value("palt"));
        // Over 4 s, fuel used may stay the same or grow, but never drops.
        assertTrue(Float.parseFloat(value("used")) >= Float.parseFloat(used));
        // targetValue is multiplied by 100 and rounded, so 25.0 reads as "2500".
        assertEquals("2500", String.valueOf(Math.round(((Float) field(field(gauges(), "rpm"), "targetValue")) * 100)));
    }
}
