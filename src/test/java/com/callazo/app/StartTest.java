package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;

import com.callazo.bluemax.app.R;
import com.callazo.bluemax.app.activity.BlueMAXActivity;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.ScanDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launcher, permissions and the first scan (jobs A1, A2, A3).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenWithPagesDrawerAndService() {
        AppHost host = new AppHost();
        BlueMAXActivity activity = host.start();
        assertTrue(host.splash.get().isFinishing());
        ViewPager pager = activity.findViewById(R.id.container);
        assertEquals(3, pager.getAdapter().getCount());
        NavigationView drawer = activity.findViewById(R.id.left_drawer);
        assertFalse(drawer.getMenu().findItem(R.id.action_stop).isEnabled());
        assertNotNull(BlueMAXAppDelegate.getDelegate());
        assertNotNull(host.service.get().getDelegate());
    }

    @Test
    public void permissionsDeniedToastGrantedBluetoothOn() {
        AppHost host = new AppHost();
        BlueMAXActivity activity = host.start();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        activity.onRequestPermissionsResult(0x123, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Location access is required to scan for Bluetooth devices", ShadowToast.getTextOfLatestToast());

        BluetoothAdapter.getDefaultAdapter().disable();
        shadowOf(activity).grantPermissions(asked);
        activity.onRequestPermissionsResult(0x123, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void firstStartScansThenCancelOrDemo() {
        AppHost host = new AppHost();
        host.start();
        assertNotNull(AppHost.await("Scanning for BlueMAX devices"));
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertNull(AppHost.dialog());
        assertFalse(BlueMAXAppDelegate.getDelegate().isMonitoring());

        new ScanDialog(BlueMAXAppDelegate.getDelegate()).scan();
        AppHost.await("Scanning");
        AppHost.press(DialogInterface.BUTTON_NEUTRAL);
        AppHost.idle(1000);
        assertTrue(BlueMAXAppDelegate.getDelegate().isMonitoring());
        assertEquals("DEMO", BlueMAXAppDelegate.getDelegate().getEmaxSource().getName());
    }
}
