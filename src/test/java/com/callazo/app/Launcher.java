package com.callazo.app;

import android.content.DialogInterface;

import com.callazo.bluemax.app.activity.BlueMAXActivity;
import com.callazo.logging.CJLog;
import com.callazo.standin.BlueMaxAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (not a test): `mvn -B test -Dtest=Launcher [-Ddemo=true] [-Drun.millis=N]`.
 * It starts the stand-in BlueMAX adapter advertising, launches the app on Robolectric and lets it
 * run: the app's scan finds the adapter and connects (with demo, the adapter stays silent and the
 * launcher presses the scan dialog's Demo mode button). It writes target/start.png and prints the
 * app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostedApp.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        BlueMaxAdapter adapter = new BlueMaxAdapter("00:11:22:33:44:55", "BlueMAX N123AB");
        if (!Boolean.getBoolean("demo"))
            adapter.advertise(true);
        AppHost host = new AppHost();
        BlueMAXActivity activity = host.start();
        AppHost.idle(3000);
        if (Boolean.getBoolean("demo"))
            AppHost.press(DialogInterface.BUTTON_NEUTRAL);
        AppHost.idle(Long.getLong("run.millis", 10000));
        File shot = new File("target/start.png");
        AppHost.screenshot(activity, shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
        System.out.println("App log:\n" + CJLog.getLog());
    }
}
