/*
 * Writes three log files with set modification times into the delegate's data directory, opens the
 * log files page from the drawer and works its buttons through the AppSession helpers. The helpers
 * below read the page's RecyclerView through the list field, which must be set before any of them
 * runs. WebServices records what each upload sends, so the test checks reports, Savvy files and
 * logon counts there. What the user sees is checked through dialogs, toasts and views.
 */
package com.callazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.callazo.bluemax.app.R;
import com.callazo.standin.WebServices;
import com.callazo.ui.BlueMAXAppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A17, A18 and A20: the log files page, its buttons all on screen, lists, deletes, and uploads the
 * checked files to Savvy and Control-J; with nothing checked no upload starts, a failed one only
 * shows its error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class LogfilesTest extends AppSession {
    /**
     * Set once the page is open; names, row and check all read it.
     */
    private RecyclerView list;

    /**
     * Creates the folder if needed and stamps the file's modification time, which the page's
     * ordering is checked against.
     */
    private static File write(File dir, String name, String content, long modified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        f.setLastModified(modified);
        return f;
    }

    /** The rows' file names, top to bottom. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.filename);
            // Children without a filename view are skipped, so only file rows are counted.
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private View row(String name) {
        // The row is the parent of the view that find returns for the name, so the name must be on
        // screen.
        return (View) find(list, name).getParent();
    }

    private void check(String name) {
        ((CheckBox) row(name).findViewById(R.id.checkbox)).performClick();
    }

    @Test
    public void listDeleteAndUploads() throws Exception {
        WebServices web = new WebServices();
        web.accounts.put("pilot@example.com", "secret");
        web.aircraft.put("N123AB", "SR22");
        web.aircraft.put("N456CD", "SR20");
        startWithoutScan();
        File data = BlueMAXAppDelegate.getDelegate().getDataDirectory();
        long now = System.currentTimeMillis();
        // The times give a known order: old is two hours old (7200_000 ms), recent one hour,
        // serial now. Old holds 23 bytes (9 for the header line, 14 for the data line), shown as
        // 23B.
        File old = write(new File(data, "Engine"), "N123AB_20261201_100000.log", "TIME,RPM\n10:00:00,2500\n", now - 7200_000);
        // A zero-filled array of 3000 chars turned to 'x' gives a 3000-byte file, shown as 3K.
        File recent = write(new File(data, "Engine"), "N123AB_20261202_100000.log", new String(new char[3000]).replace('\0', 'x'), now - 3600_000);
        File serial = write(new File(data, "Serial"), "773c10060_20261202_100000.txt", "Serial data Log", now);

        NavigationView drawer = activity.findViewById(R.id.left_drawer);
        drawer.getMenu().performIdentifierAction(R.id.action_logfiles, 0);
        AppHost.idle(1000);
        ViewPager pager = activity.findViewById(R.id.container);
        // The log files list sits on page 2 of the pager; instantiateItem hands back its fragment.
        list = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView().findViewById(R.id.list);
        // the four buttons show whole on this 320-dp-wide screen
        for (int id : new int[]{R.id.delete, R.id.savvy, R.id.dropbox, R.id.upload}) {
            View button = activity.findViewById(id);
            // Each button must have a width and lie inside its parent's left and right edges.
            assertTrue(button.getWidth() > 0 && button.getLeft() >= 0 && button.getRight() <= ((View) button.getParent()).getWidth());
        }
        List<String> names = names();
        // The newer engine log must be listed above the older one; the name list is the failure
        // message.
        assertTrue(names.toString(), names.indexOf(recent.getName()) < names.indexOf(old.getName()));
        assertTrue(names.contains(serial.getName()));
        assertNotNull(find(row(recent.getName()), "3K"));
        assertNotNull(find(row(old.getName()), "23B"));

        // nothing checked: no upload starts
        ShadowToast.reset();
        activity.findViewById(R.id.upload).performClick();
        activity.findViewById(R.id.savvy).performClick();
        activity.findViewById(R.id.dropbox).performClick();
        AppHost.idle(300);
        assertEquals(null, AppHost.dialog());
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        check(recent.getName());
        check(serial.getName());
        activity.findViewById(R.id.delete).performClick();
        // The dialog counts the two checked files.
        AppHost.await("Delete 2 files?");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.idle(500);
        assertFalse(recent.exists());
        assertFalse(serial.exists());
        assertTrue(old.exists());
        assertEquals(1, names().size());

        check(old.getName());
        activity.findViewById(R.id.upload).performClick();
        AppHost.await("Upload 1 file to Control-J?");
        // Declining the upload must send no report and show no toast.
        AppHost.press(DialogInterface.BUTTON_NEGATIVE);
        AppHost.idle(300);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(0, web.reports.size());
        activity.findViewById(R.id.upload).performClick();
        AppHost.await("Upload 1 file to Control-J?");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Upload completed");
        assertEquals(1, web.reports.size());
        String report = web.reports.get(0);
        assertEquals("com.callazo.bluemax", WebServices.field(report, "PACKAGE_NAME"));
        assertEquals("File upload", WebServices.field(report, "STACK_TRACE"));
        assertEquals("TIME,RPM\n10:00:00,2500\n", WebServices.field(report, old.getName()));
        // CUSTOM_DATA holds a hex stamp line and a key of 64 hex digits.
        assertTrue(WebServices.field(report, "CUSTOM_DATA").matches("stamp=[0-9a-f]+\nkey=[0-9a-f]{64}"));
        assertNotNull(WebServices.field(report, "APPLICATION_LOG"));

        // a failed upload shows only its error and closes the progress display
        ShadowToast.reset();
        // The account's password is secret, so this logon fails, and exactly one toast, the error,
        // is expected.
        savvy("wrong");
        awaitToast("Upload error: SavvyAnalysis logon failed:\nCheck username and password");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_group).getVisibility());
        savvy("secret");
        AlertDialog pick = AppHost.await("Choose aircraft");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Upload completed");
        // Savvy files are kept under "1/" followed by the file name.
        assertEquals("TIME,RPM\n10:00:00,2500\n", web.savvyFiles.get("1/" + old.getName()));
        AppHost.idle(300);
        // After the upload the row's name is drawn in this colour.
        assertEquals(0xFF404040, ((TextView) row(old.getName()).findViewById(R.id.filename)).getCurrentTextColor());
        // a second upload within the session's life logs on no more
        ShadowToast.reset();
        savvy("secret");
        AppHost.await("Choose aircraft");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Upload completed");
        // One login after a failed attempt and two completed uploads shows the second upload
        // reused the session.
        assertEquals(1, web.logins);
        web.stop();
    }
}
