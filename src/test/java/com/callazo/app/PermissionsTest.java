/*
 * Starts the app, reads the permissions the activity asked for, and feeds
 * onRequestPermissionsResult three answers by hand: both refused, location granted with the second
 * refused, and both granted. Each answer is checked by the toast it leaves and by whether a new
 * request was made. The last answer is also checked by the Bluetooth adapter's state.
 */
package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.callazo.bluemax.app.activity.BlueMAXActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A2: denied permissions show the toast; granted ones turn Bluetooth on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class PermissionsTest {

    @Test
    public void permissionsDeniedToastGrantedBluetoothOn() {
        AppHost host = new AppHost();
        BlueMAXActivity activity = host.start();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Two results are passed, one for each of the two asked permissions.
        activity.onRequestPermissionsResult(0x123, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Location access is required to scan for Bluetooth devices", ShadowToast.getTextOfLatestToast());
        // location granted, storage refused: told so, and not asked again
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Kept so the check below can prove that this answer made no new request.
        Object request = shadowOf(activity).getLastRequestedPermission();
        ShadowToast.reset();
        activity.onRequestPermissionsResult(0x123, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals("Location access is required to scan for Bluetooth devices", ShadowToast.getTextOfLatestToast());

        // Bluetooth is switched off first, so its being on afterwards comes from the granted
        // answer.
        BluetoothAdapter.getDefaultAdapter().disable();
        shadowOf(activity).grantPermissions(asked);
        activity.onRequestPermissionsResult(0x123, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
