package com.callazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.callazo.backend.AndroidBmService;
import com.callazo.bluemax.app.backend.AndroidBlueMaxApp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app as Robolectric hosts it: before the app starts, the host creates the app's service for
 * those that bind it, as Android does for a started service, and lets its sounds play.
 */
public class HostedApp extends AndroidBlueMaxApp {
    static ServiceController<AndroidBmService> service;

    @Override
    public void onCreate() {
        // Sounds play for half a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        createService(this);
        super.onCreate();
    }

    static void createService(Application app) {
        service = Robolectric.buildService(AndroidBmService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AndroidBmService.class), service.get().onBind(new Intent()));
    }
}
