package com.callazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.callazo.backend.AndroidBmService;
import com.callazo.bluemax.app.activity.BlueMAXActivity;
import com.callazo.bluemax.app.activity.SplashActivity;
import com.callazo.logging.CJLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Plays the Android system's part for the app on Robolectric (with {@link HostedApp}): it starts
 * the activities the app asks for, as a device would.
 */
public class AppHost {
    public ServiceController<AndroidBmService> service;
    public ActivityController<SplashActivity> splash;
    public ActivityController<BlueMAXActivity> main;

    /**
     * Launches SplashActivity as the launcher does, then the activity it starts.
     */
    public BlueMAXActivity start() {
        // Frames come at display rate, as on a device, so the app's frame loop lets the looper idle.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        service = HostedApp.service;
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(100);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        main = Robolectric.buildActivity(BlueMAXActivity.class, next).setup();
        idle(100);
        return main.get();
    }

    /**
     * Closes the main screen and the service, then starts them anew, as the app's next start does.
     */
    public BlueMAXActivity restart() {
        Application app = RuntimeEnvironment.getApplication();
        // the links of the ended process go with it
        service.get().getDelegate().stopMonitoring();
        main.pause().stop().destroy();
        app.unregisterActivityLifecycleCallbacks(service.get());
        service.destroy();
        HostedApp.createService(app);
        service = HostedApp.service;
        app.registerActivityLifecycleCallbacks(service.get());
        main = Robolectric.buildActivity(BlueMAXActivity.class).setup();
        idle(100);
        return main.get();
    }

    /**
     * Lets the main looper run for the given time, and with it the app's frames; the app's
     * background timers run in real time alongside.
     */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * @return the dialog on top, or null when none shows
     */
    public static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Lets the app run until a dialog whose title starts with the given text shows, for 10 s
     * at the most.
     *
     * @return that dialog, or null
     */
    public static AlertDialog await(String title) {
        for (int i = 0; i < 100; i++) {
            AlertDialog dialog = dialog();
            if (dialog != null && title(dialog).startsWith(title))
                return dialog;
            idle(100);
        }
        System.out.println("No dialog " + title + "; app log:\n" + CJLog.getLog());
        return null;
    }

    /**
     * @return the title the dialog shows
     */
    public static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * Presses a button of the dialog on top, as a user does.
     */
    public static void press(int button) {
        dialog().getButton(button).performClick();
        idle(200);
    }

    /**
     * Draws the activity's window into a PNG file.
     */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog() != null) {
            View window = dialog().getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
