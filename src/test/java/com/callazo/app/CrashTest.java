package com.callazo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.callazo.logging.CJLog;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A21: ACRA is set up when the app attaches, and a crash report reaches LocalCrashReporter, which
 * writes it to the app log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class CrashTest {
    @Test
    public void crashReportReachesTheLog() {
        assertTrue(ACRA.isInitialised());
        ACRA.getErrorReporter().handleException(new IllegalStateException("gauge overflow"));
        AppHost.idle(3000);
        // the system starts ACRA's sender service, in its own process on a device
        Intent send;
        do {
            send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!send.getComponent().getClassName().equals(SenderService.class.getName()));
        Robolectric.buildService(SenderService.class, send).create().startCommand(0, 1);
        AppHost.idle(1000);
        String log = CJLog.getLog();
        assertTrue(log, log.contains("Crash report:\nSTACK_TRACE:    java.lang.IllegalStateException: gauge overflow"));
    }
}
