package com.callazo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.callazo.app.AppHost;
import com.callazo.standin.WebServices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;

/**
 * Plays the Android system's part for the library example on Robolectric: it starts the service
 * the app asks for and hands it each request, and starts the activities the app asks for. The
 * stand-in web services (remote log, crash reports, trial start time, files) run beside it.
 */
public class ExampleHost {
    public static WebServices web;
    public static ServiceController<ExampleService> service;

    /**
     * Starts the stand-in web services; call it before the app starts (from @BeforeClass), as the
     * library reads their addresses once.
     */
    public static void serve() throws IOException {
        web = new WebServices();
        System.setProperty("example.images.url", web.url() + "/files/");
    }

    /**
     * Lets the main looper run for the given time, handing the service each request on the way;
     * the service's worker thread runs in real time alongside.
     */
    public static void idle(long millis) {
        for (long t = 0; t <= millis; t += 50) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service == null)
                    service = Robolectric.buildService(ExampleService.class, intent).create();
                service.get().onStartCommand(intent, 0, 0);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            AppHost.idle(50);
        }
    }

    /**
     * Starts the activity that the given one asked for.
     */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(screen, next).setup();
    }
}
