package com.callazo.app;

import android.content.DialogInterface;

import com.callazo.bluemax.app.activity.BlueMAXActivity;
import com.callazo.logging.CJLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (not a test): `mvn -B test -Dtest=Launcher [-Ddemo=true] [-Drun.millis=N]`.
 * It launches the app on Robolectric, lets it run (with demo, it presses the scan dialog's Demo
 * mode button), writes target/start.png and prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostedApp.class)
public class Launcher {
    @Test
    public void start() throws Exception {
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
