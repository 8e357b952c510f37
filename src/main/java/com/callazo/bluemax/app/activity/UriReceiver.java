/*
 * Takes the URI from each incoming intent and queues it, binds to AndroidBmService, and once the
 * service is bound posts every queued URI to the delegate as a URI event, then finishes. Later
 * intents delivered to the running instance through onNewIntent are added to the same queue.
 */
package com.callazo.bluemax.app.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.callazo.backend.AndroidBmService;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.BlueMaxEvent;

import java.util.ArrayList;

public class UriReceiver extends Activity {
    private BlueMAXAppDelegate delegate;
    private ServiceConnection serviceConnection;

    /**
     * URIs in arrival order, starting with the data of the launching intent.
     */
    private ArrayList<Uri> urls = new ArrayList<>();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only queued here; it is posted only if sendData runs afterwards.
        urls.add(intent.getData());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                CJLog.logMsg("BlueMAX service bound");
                AndroidBmService blueMAXService = ((AndroidBmService.LocalBinder)iBinder).getService();
                delegate = blueMAXService.getDelegate();

                sendData();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                CJLog.logMsg("Service disconnected");
            }
        };

        // The launching intent's data is queued first, before binding starts.
        Uri uri = getIntent().getData();
        urls.add(uri);

        CJLog.logMsg("Received URI %s", uri);

        // The delegate becomes available only in onServiceConnected, which is why sending waits
        // for it.
        bindService(new Intent(getApplicationContext(), AndroidBmService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate; finish in sendData leads here.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Must run only after delegate is set, which is why onServiceConnected calls it. It posts each
     * URI's string form in queue order, then finishes.
     */
    void sendData() {
        for (Uri u : urls) {
            delegate.postEvent(BlueMaxEvent.Action.URI, u.toString());
        }
        finish();
    }
}
