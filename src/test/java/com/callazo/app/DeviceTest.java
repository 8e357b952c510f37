/*
 * Connects to an advertised BlueMaxAdapter through the app's first scan. It checks that gauge
 * values follow the adapter's engine fields, including the no-altitude marker, and that one engine
 * log is written with its header and sample rows.
 */
package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.callazo.standin.BlueMaxAdapter;
import com.callazo.ui.BlueMAXAppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * A3 and A4 with a device, and A10: the scan finds the adapter, the app connects, the gauges show
 * what the adapter sends and a session writes the engine log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class DeviceTest extends AppSession {
    /**
     * Other tests use the same address for their adapters.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void scanConnectsGaugesShowValuesAndLogIsWritten() throws Exception {
        BlueMaxAdapter adapter = new BlueMaxAdapter(ADDRESS, "BlueMAX N123AB");
        adapter.advertise(true);
        host = new AppHost();
        // The first scan is not cancelled here, so it finds the advertised adapter and connects.
        activity = host.start();
        // no profile for a new device: the first sample asks for one
        assertNotNull(AppHost.await("Choose profile for BlueMAX N123AB"));
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Connected to BlueMAX N123AB", ShadowToast.getTextOfLatestToast());
        BlueMAXAppDelegate delegate = BlueMAXAppDelegate.getDelegate();
        assertEquals(ADDRESS, delegate.getCurrentDevice().getAddress());
        // The idle lets samples arrive before the gauge values are read.
        AppHost.idle(1500);
        assertEquals("12\u00B0C", value("oat"));
        assertEquals("28.1V", value("mbus"));
        // Non-digits are stripped so the unit suffix does not affect the check.
        assertEquals("150", value("gs").replaceAll("[^0-9]", ""));
        // Changing the adapter's engine field shows on the gauge after the next 1.5 s of samples.
        adapter.engine.oat = -3;
        AppHost.idle(1500);
        assertEquals("-3\u00B0C", value("oat"));
        assertEquals("8500", value("gpsAlt").replaceAll("[^0-9]", ""));
        adapter.engine.altitude = 32768 - 5000;   // the altitude word's no-altitude marker
        AppHost.idle(1500);
        // The marker makes the gauge show dashes instead of a number.
        assertEquals("---", value("gpsAlt"));

        File[] logs = new File(delegate.getDataDirectory(), "Engine").listFiles();
        // The session writes exactly one log, named after the device with an eight-digit and a
        // six-digit time stamp.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("BlueMAX N123AB_\\d{8}_\\d{6}\\.log"));
        List<String> lines = Files.readAllLines(logs[0].toPath());
        // The first line records the adapter's type, engine, baud rates and version, and the third
        // line is the quoted column header.
        assertTrue(lines.get(0), lines.get(0).startsWith("Avidyne Engine Data Log; : Software ID: 13; Type: DAU; Engine: IO550N; Baud rates: 19200, 9600; version=1.3"));
        assertTrue(lines.get(2).startsWith("\"TIME\",\"LAT\",\"LON\""));
        assertTrue(lines.size() >= 5);
        // Lines must hold at least five entries before index 4 is read.
        assertTrue(lines.get(4), lines.get(4).contains(" 340,350,360,370,375,380,"));
    }
}
