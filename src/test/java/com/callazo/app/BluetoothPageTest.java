/*
 * Drives the Bluetooth page against one advertised BlueMaxAdapter, then a second one. A scan lists
 * the adapter's row with its address and signal, and a second scan picks up a changed signal. The
 * row's context menu then connects, refuses a firmware update while connected, disconnects and
 * shows the flight summary. The test shares the activity and page fields that the AppSession
 * helpers set. Each deviceMenu call rebuilds the menu, so the item titles follow the current
 * connection state.
 */
package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.callazo.bluemax.app.R;
import com.callazo.standin.BlueMaxAdapter;
import com.callazo.ui.BlueMAXAppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A14: the Bluetooth page lists the adapter with its signal, rescans on a pull, and its device
 * menu connects, disconnects, refuses a firmware update while connected and shows the summary.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class BluetoothPageTest extends AppSession {

    @Test
    public void listRefreshAndDeviceMenu() throws Exception {
        // The adapter advertises before the app starts, so the page's own scan inside deviceMenu
        // can find it.
        BlueMaxAdapter adapter = new BlueMaxAdapter(DeviceTest.ADDRESS, "BlueMAX N123AB");
        adapter.advertise(true);
        startWithoutScan();
        ContextMenuBuilder menu = deviceMenu("BlueMAX N123AB");
        ViewPager pager = activity.findViewById(R.id.container);
        // deviceMenu reached the page through the drawer, which leaves the pager on item 1.
        assertEquals(1, pager.getCurrentItem());
        View list = page.getView();
        // The row is the name label's grandparent, the same view that deviceMenu clicked.
        View row = (View) find(list, "BlueMAX N123AB").getParent().getParent();
        assertNotNull(find(list, "BlueMAX devices"));
        assertNotNull(find(row, DeviceTest.ADDRESS));
        assertNotNull(find(row, "-60 dbm"));

        // pull to refresh scans again
        adapter.rssi = -95;
        // scanDevices is the call a pull makes. The 1.5 s idle lets the new signal, -95, reach the
        // list.
        page.scanDevices();
        AppHost.idle(1500);
        assertNotNull(find(list, "-95 dbm"));

        assertEquals("Connect", menu.findItem(R.id.connect).getTitle().toString());
        // Connect first asks for a profile. Accepting it connects the adapter and makes it the
        // delegate's current device.
        page.onContextItemSelected(menu.findItem(R.id.connect));
        AppHost.await("Choose profile");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(adapter.isConnected());
        BlueMAXAppDelegate delegate = BlueMAXAppDelegate.getDelegate();
        assertEquals(DeviceTest.ADDRESS, delegate.getCurrentDevice().getAddress());

        // The menu is built again after connecting, so the connect item now reads Disconnect.
        menu = deviceMenu("BlueMAX N123AB");
        page.onContextItemSelected(menu.findItem(R.id.flash));
        // While a device is connected, flashing ends in a toast, and the connection stays up.
        assertEquals("Disconnect from device before upgrading", ShadowToast.getTextOfLatestToast());
        assertEquals("Disconnect", menu.findItem(R.id.connect).getTitle().toString());
        // The same connect item now disconnects, which stops monitoring.
        page.onContextItemSelected(menu.findItem(R.id.connect));
        AppHost.idle(1000);
        assertFalse(delegate.isMonitoring());
        assertFalse(adapter.isConnected());

        // the ended session's flight summary, and again from the menu
        AppHost.await("Flight summary").cancel();
        // The summary can be opened again from the menu after the session has ended.
        menu = deviceMenu("BlueMAX N123AB");
        page.onContextItemSelected(menu.findItem(R.id.summary));
        AppHost.await("Flight summary").cancel();

        // a long press opens another row's menu, not a tap: its items act on that row's device
        new BlueMaxAdapter("00:11:22:33:44:66", "BlueMAX N789EF").advertise(true);
        page.scanDevices();
        AppHost.idle(1500);
        // The second adapter's row appears only after this rescan. Its menu is built directly on
        // that row, with no click first.
        View other = (View) find(page.getView(), "BlueMAX N789EF").getParent().getParent();
        menu = new ContextMenuBuilder(other.getContext());
        page.onCreateContextMenu(menu, other, null);
        page.onContextItemSelected(menu.findItem(R.id.connect));
        // The profile prompt names the second device, so the menu acted on the row it was built
        // for.
        assertNotNull(AppHost.await("Choose profile for BlueMAX N789EF"));
    }
}
