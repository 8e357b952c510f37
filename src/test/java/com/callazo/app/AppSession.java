package com.callazo.app;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.callazo.bluemax.app.R;
import com.callazo.bluemax.app.activity.BlueMAXActivity;
import com.callazo.bluemax.app.view.BluetoothFragment;
import com.callazo.graphics.CRect;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.widget.Gauges;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * An app session, in demo mode or with a device, and how a user reads and taps the gauges page.
 * Each test class of it runs in a JVM of its own, as the app keeps its singletons in statics.
 */
public abstract class AppSession {
    protected AppHost host;
    protected BlueMAXActivity activity;
    protected BluetoothFragment page;

    /**
     * Starts the app and cancels the first scan.
     */
    protected void startWithoutScan() {
        host = new AppHost();
        activity = host.start();
        AppHost.await("Scanning");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Writes an engine log, opens the log files page from the drawer and checks the log's row.
     */
    protected File checkEngineLog(String name) throws IOException {
        File engine = new File(BlueMAXAppDelegate.getDelegate().getDataDirectory(), "Engine");
        engine.mkdirs();
        File log = new File(engine, name);
        Files.write(log.toPath(), "TIME,RPM\n".getBytes(StandardCharsets.US_ASCII));
        NavigationView drawer = activity.findViewById(R.id.left_drawer);
        drawer.getMenu().performIdentifierAction(R.id.action_logfiles, 0);
        AppHost.idle(1000);
        ViewPager pager = activity.findViewById(R.id.container);
        View list = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView().findViewById(R.id.list);
        ((CheckBox) ((View) find(list, name).getParent()).findViewById(R.id.checkbox)).performClick();
        return log;
    }

    /**
     * Uploads the checked file to Savvy, logging on as pilot@example.com.
     */
    protected void savvy(String password) {
        activity.findViewById(R.id.savvy).performClick();
        AlertDialog login = AppHost.await("Upload 1 file to Savvy");
        List<EditText> fields = edits(login.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText("pilot@example.com");
        fields.get(1).setText(password);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Opens the Bluetooth page from the drawer, scans, and opens the device menu of the named row
     * as a tap does.
     */
    protected ContextMenuBuilder deviceMenu(String name) {
        NavigationView drawer = activity.findViewById(R.id.left_drawer);
        drawer.getMenu().performIdentifierAction(R.id.action_bluetooth, 0);
        ViewPager pager = activity.findViewById(R.id.container);
        page = (BluetoothFragment) pager.getAdapter().instantiateItem(pager, 1);
        page.scanDevices();
        AppHost.idle(1500);
        View row = (View) find(page.getView(), name).getParent().getParent();
        row.performClick();
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        page.onCreateContextMenu(menu, row, null);
        return menu;
    }

    /**
     * Lets the app run until a toast starting with the text shows, for 10 s at the most.
     */
    protected static void awaitToast(String start) {
        for (int i = 0; i < 100 && (ShadowToast.getTextOfLatestToast() == null || !ShadowToast.getTextOfLatestToast().startsWith(start)); i++)
            AppHost.idle(100);
        assertTrue(CJLog.getLog() + ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(start));
    }

    /**
     * @return the text fields under view, top to bottom
     */
    protected static List<EditText> edits(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                edits(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /**
     * Starts the app and presses the scan dialog's Demo mode button.
     */
    protected BlueMAXAppDelegate startDemo() {
        host = new AppHost();
        activity = host.start();
        AppHost.await("Scanning");
        AppHost.press(DialogInterface.BUTTON_NEUTRAL);
        return BlueMAXAppDelegate.getDelegate();
    }

    protected static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    protected Gauges gauges() throws ReflectiveOperationException {
        return (Gauges) field(activity.findViewById(R.id.gauge_view), "gauges");
    }

    protected String value(String name) throws ReflectiveOperationException {
        Object v = field(gauges(), name);
        return (String) v.getClass().getMethod("valueString").invoke(v);
    }

    /**
     * Taps the middle of one of the gauges page's boxes.
     */
    protected void tap(String box) throws ReflectiveOperationException {
        Object part = field(gauges(), box);
        CRect r = (CRect) part.getClass().getMethod("getBounds").invoke(part);
        View view = activity.findViewById(R.id.gauge_view);
        float x = (r.getLeft() + r.getRight()) / 2, y = (r.getTop() + r.getBottom()) / 2;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle(300);
    }

    protected static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * @return the view under view that shows the text
     */
    protected static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
