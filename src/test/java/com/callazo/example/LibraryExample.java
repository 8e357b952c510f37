package com.callazo.example;

import static com.callazo.example.ExampleHost.follow;
import static com.callazo.example.ExampleHost.idle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ExpandableListView;

import com.callazo.Utilities.R;
import com.callazo.androidutil.Scheduler;
import com.callazo.androidutil.ServiceUtil;
import com.callazo.app.AppHost;
import com.callazo.appframework.CJApp;
import com.callazo.content.About;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * The library's example (not a test): `mvn -B test -Dtest=LibraryExample`. The example app
 * (ExampleApp on CJApp, with ExampleService and ExampleLicensor) starts; its main screen shows
 * About on the first start, then the drawer opens the gallery and the wizard, each page written
 * to target/example-*.png. It prints the service's answers, what the remote log received and the
 * app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ExampleApp.class)
public class LibraryExample {
    @BeforeClass
    public static void serve() throws IOException {
        ExampleHost.serve();
    }

    @Test
    public void run() throws Exception {
        for (String name : new String[]{"panel.png", "probe.png", "adapter.png"})
            ExampleHost.web.files.put(name, picture(name.hashCode() | 0xFF000000));
        // The receiver is registered before the main activity starts so that start-up answers are
        // printed too; the message part is added only when it is non-null.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("Service answered: " + Scheduler.intentToString(intent)
                        + (Scheduler.getMessage(intent) == null ? "" : " " + Scheduler.getMessage(intent)));
            }
        }, new IntentFilter(ServiceUtil.SERVICE_RESULT));

        ActivityController<ExampleActivity> main = Robolectric.buildActivity(ExampleActivity.class).setup();
        idle(500);
        // On the first start the main screen asks for About, and follow builds that requested
        // activity.
        ActivityController<About> about = follow(main.get(), About.class);
        idle(500);
        screenshot(about.get(), "about");
        // onOK accepts About, and the controller then runs the rest of its lifecycle so the screen
        // is gone before the main screen is captured.
        about.get().onOK(null);
        about.pause().stop().destroy();

        // These two requests show the licence answer and the queue answer through the receiver
        // above.
        CJApp.getScheduler().requestService(ServiceUtil.CHECK_LICENCE);
        CJApp.getScheduler().requestService(ServiceUtil.GETQUEUE);
        idle(500);
        screenshot(main.get(), "main");

        ExpandableListView drawer = main.get().findViewById(R.id.drawer_sections);
        // Group 1 is expanded first, so that flat positions 2 and 3 then open the gallery and the
        // wizard.
        drawer.expandGroup(1);
        drawer.performItemClick(null, 2, 0);
        ActivityController<ExampleGallery> gallery = follow(main.get(), ExampleGallery.class);
        idle(2000);
        screenshot(gallery.get(), "gallery-1");
        gallery.get().navRight(null);
        idle(500);
        screenshot(gallery.get(), "gallery-2");
        gallery.pause().stop().destroy();

        drawer.performItemClick(null, 3, 0);
        ActivityController<ExampleWizard> wizard = follow(main.get(), ExampleWizard.class);
        idle(200);
        screenshot(wizard.get(), "wizard-1");
        wizard.get().findViewById(R.id.next_button).performClick();
        // No idle is needed here, since the wizard changes page on the click itself.
        screenshot(wizard.get(), "wizard-2");

        System.out.println("Remote log received " + ExampleHost.web.syslog.size() + " messages");
        System.out.println("App log:\n" + CJApp.getResourceUtil().getLog());
    }

    /**
     * Encodes a 320×240 bitmap of one colour as PNG bytes; the quality value 100 has no effect for
     * PNG.
     */
    private static byte[] picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        // The path is relative to the working directory, which under Maven is the project folder,
        // so the files land in target/.
        File file = new File("target/example-" + name + ".png");
        AppHost.screenshot(activity, file);
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
