/*
 * Splash screen. It binds to AndroidBmService and, once the connection arrives, opens
 * BlueMAXActivity and finishes itself. The binding is released in onDestroy.
 */
package com.callazo.bluemax.app.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.callazo.backend.AndroidBmService;
import com.callazo.logging.CJLog;

public class SplashActivity extends Activity {
    private ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built up front and final so the anonymous connection can use it.
        final Intent intent = new Intent(this, BlueMAXActivity.class);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                CJLog.logMsg("Service bound, delaying 2 seconds");
                // The splash closes once the main screen opens; it unbinds when destroyed.
                launchMain(intent);
            }


            private void launchMain(Intent intent) {
                // Finishing right after startActivity takes the splash off the back stack, so Back
                // from the main screen does not return here.
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                CJLog.logMsg("Service disconnected");
            }
        };

        // BIND_AUTO_CREATE creates the service if it is not running. Because the binding is held
        // until onDestroy, the service still has a client while the main screen starts and binds
        // its own.
        bindService(new Intent(getApplicationContext(), AndroidBmService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
