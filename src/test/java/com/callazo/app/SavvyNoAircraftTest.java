package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.callazo.bluemax.app.R;
import com.callazo.standin.WebServices;
import com.callazo.ui.BlueMAXAppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A18 with a Savvy account that holds no aircraft: the empty picker ends the upload as cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class SavvyNoAircraftTest extends AppSession {
    @Test
    public void emptyAircraftPickerCancels() throws Exception {
        WebServices web = new WebServices();
        web.accounts.put("pilot@example.com", "secret");
        startWithoutScan();
        File engine = new File(BlueMAXAppDelegate.getDelegate().getDataDirectory(), "Engine");
        engine.mkdirs();
        Files.write(new File(engine, "N123AB_20261201_100000.log").toPath(), "TIME,RPM\n".getBytes());

        NavigationView drawer = activity.findViewById(R.id.left_drawer);
        drawer.getMenu().performIdentifierAction(R.id.action_logfiles, 0);
        AppHost.idle(1000);
        ViewPager pager = activity.findViewById(R.id.container);
        View list = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView().findViewById(R.id.list);
        ((CheckBox) ((View) find(list, "N123AB_20261201_100000.log").getParent()).findViewById(R.id.checkbox)).performClick();
        activity.findViewById(R.id.savvy).performClick();
        AlertDialog login = AppHost.await("Upload 1 file to Savvy");
        List<EditText> fields = edits(login.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText("pilot@example.com");
        fields.get(1).setText("secret");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.await("Choose aircraft");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Upload completed");
        assertEquals("Savvy: Cancelled", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertTrue(web.savvyFiles.isEmpty());
        web.stop();
    }
}
