/*
 * Sends numbered requests to a service class as explicit startService intents and hands the
 * service's local-broadcast results to an overridable onResult. One receiver is registered twice:
 * for SERVICE_RESULT through LocalBroadcastManager, and for SERVICE_WAKEUP system-wide when the
 * app holds WAKE_LOCK. A wakeup with no lock held acquires a partial wake lock and requests
 * STARTUP. The lock is kept until the service reports SERVICE_IDLE with param 1. The
 * requestService overloads all build intents with the same extras keys, which the static getters
 * read back.
 */
package com.callazo.androidutil;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Extends Handler so that the default onResult can call handleMessage on STARTUP.
 */
public class Scheduler extends Handler {
    private static final String TAG = Scheduler.class.getSimpleName();

    /**
     * Target of every explicit intent built by the requestService overloads.
     */
    private final Class serviceClass;
    private final Context context;
    private BroadcastReceiver receiver;

    public Scheduler(final Context context, final Class serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;

        // Both registrations below share this single receiver, so it sees wakeup alarms as well as
        // service results.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The null check keeps a second wakeup from acquiring another lock while one is
                // held. Such a wakeup falls through to onResult instead.
                if ((wl == null) && intent.getAction().equals(ServiceUtil.SERVICE_WAKEUP)) {
                    // on an alarm, hold a wake lock and ask the service for STARTUP
                    ResourceUtil.logd(TAG, "Alarm received");
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    wl.acquire();
                    // Calls the five-argument overload directly, so lastService is not changed by
                    // the STARTUP request.
                    requestService(ServiceUtil.STARTUP, 0, 0, null, null);
                } else if ((wl != null) && intent.getAction().equals(ServiceUtil.SERVICE_RESULT) && intent.getIntExtra(ServiceUtil.SERVICE_REQUEST, 0) == ServiceUtil.SERVICE_IDLE && intent.getIntExtra(ServiceUtil.SERVICE_PARAM, 0) == 1) {
                    // The lock is released only when SERVICE_IDLE reports param 1 while a lock is
                    // held, and that intent is not passed on to onResult.
                    wl.release();
                    wl = null;
                    return;
                }
                // A wakeup also reaches this line after acquiring the lock. The default onResult
                // ignores it because its action is not SERVICE_RESULT.
                Scheduler.this.onResult(context, intent);
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(
                receiver,
                new IntentFilter(ServiceUtil.SERVICE_RESULT));

        PackageManager pm = context.getPackageManager();
        // The wakeup receiver is registered only if WAKE_LOCK is granted. Passing that permission
        // also means only senders holding WAKE_LOCK can deliver SERVICE_WAKEUP.
        if (pm.checkPermission(
                Manifest.permission.WAKE_LOCK,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
            context.registerReceiver(receiver, new IntentFilter(ServiceUtil.SERVICE_WAKEUP),
                    Manifest.permission.WAKE_LOCK, null);
    }

    /**
     * The default handles only STARTUP, calling handleMessage with a null message, so a subclass's
     * handleMessage must accept null.
     */
    protected void onResult(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ServiceUtil.SERVICE_RESULT)) {
            int request = intent.getIntExtra(ServiceUtil.SERVICE_REQUEST, 0);
            int param = intent.getIntExtra(ServiceUtil.SERVICE_PARAM, 0);
            switch (request) {
                case ServiceUtil.STARTUP:
                    handleMessage(null);
                    break;
            }
        }
    }

    /**
     * Missing int extras read as 0. For example, request 3, param 1 and no ordinal give "3: 1: 0",
     * and adding string "x" gives "3: 1: 0: x".
     */
    public static String intentToString(Intent intent) {
        String str = intent.getStringExtra(ServiceUtil.SERVICE_STRING);
        if (str == null)
            return String.format(Locale.US,"%d: %d: %d", intent.getIntExtra(ServiceUtil.SERVICE_REQUEST, 0), intent.getIntExtra(ServiceUtil.SERVICE_PARAM,0), intent.getIntExtra(ServiceUtil.SERVICE_ORDINAL, 0));
        else
            return String.format(Locale.US, "%d: %d: %d: %s", intent.getIntExtra(ServiceUtil.SERVICE_REQUEST, 0), intent.getIntExtra(ServiceUtil.SERVICE_PARAM, 0), intent.getIntExtra(ServiceUtil.SERVICE_ORDINAL,0), str);
    }

    /**
     * Goes straight to the five-argument overload, so unlike the four-argument path it does not
     * record lastService.
     */
    public boolean requestService(int requestType, String string) {
        return requestService(requestType, 0, 0, string, null);
    }

    public boolean requestService(int requestType, int param) {
        // Routed through the four-argument overload, so the request type is stored in lastService
        // unless it is GETQUEUE.
        return requestService(requestType, param, 0, null);
    }

    public boolean requestService(int requestType, int param, int ordinal) {
        return requestService(requestType, param, ordinal, null);
    }

    /**
     * GETQUEUE drops param, ordinal and string and leaves lastService unchanged; every other
     * type routed here is recorded in lastService.
     */
    public boolean requestService(int requestType, int param, int ordinal, String string) {
        if(requestType == ServiceUtil.GETQUEUE)
            return requestService(requestType, 0,0,null,null);

        return stickyRequest(requestType,param,ordinal,string,null);
    }

    public boolean requestService(int requestType, int param, String string) {
        return requestService(requestType, param, 0, string);
    }

    /**
     * Bypasses stickyRequest, and returns nothing even though the call it makes returns a flag.
     */
    public void requestService(int requestType, String string1, String string2) {
        requestService(requestType, 0, 0, string1, string2);
    }

    /**
     * Bypasses stickyRequest, so lastService keeps its previous value.
     */
    public boolean requestService(int requestType) {
        return requestService(requestType, 0, 0, null, null);
    }

    /**
     * Every other int and string overload ends here. Null strings are left out of the intent, so
     * getString returns null for them on the receiving side.
     */
    public boolean requestService(int requestType, int param, int ordinal, String string1, String string2) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(ServiceUtil.SERVICE_REQUEST, requestType);
        intent.putExtra(ServiceUtil.SERVICE_PARAM, param);
        intent.putExtra(ServiceUtil.SERVICE_ORDINAL, ordinal);
        if (string1 != null)
            intent.putExtra(ServiceUtil.SERVICE_STRING, string1);
        if (string2 != null)
            intent.putExtra(ServiceUtil.SERVICE_STRING2, string2);
        context.startService(intent);
        // The flag is true once startService returns, whatever the service later does with the
        // request.
        return true;
    }

    /**
     * Records the type before sending, so lastService is updated even if startService throws.
     */
    private boolean stickyRequest(int requestType, int param, int ordinal, String string1, String string2) {
        lastService = requestType;
        return requestService(requestType, param, ordinal, string1, string2);
    }

    /**
     * No param or ordinal extras are added, so getParam and getOrdinal on this intent return 0.
     */
    public void requestService(int requestType, Parcelable parcelable) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(ServiceUtil.SERVICE_REQUEST, requestType);
        intent.putExtra(ServiceUtil.SERVICE_PARCEL, parcelable);
        context.startService(intent);
    }

    public void requestService(int requestType, Collection<? extends Parcelable> list) {
        requestService(requestType, null, list);
    }

    public void requestService(int requestType, String string, Collection<? extends Parcelable> list) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(ServiceUtil.SERVICE_REQUEST, requestType);
        intent.putExtra(ServiceUtil.SERVICE_STRING, string);
        // The collection is copied into an ArrayList because putParcelableArrayListExtra takes an
        // ArrayList. A null list throws at this copy, while a null string is stored as a null
        // extra.
        intent.putParcelableArrayListExtra(ServiceUtil.SERVICE_LISTPARCEL, new ArrayList<>(list));
        context.startService(intent);
    }

    public static Parcelable getParcelable(Intent intent) {
        return intent.getParcelableExtra(ServiceUtil.SERVICE_PARCEL);
    }

    @SuppressWarnings("unused")
    public static ArrayList<? extends Parcelable> getParcelableList(Intent intent) {
        return intent.getParcelableArrayListExtra(ServiceUtil.SERVICE_LISTPARCEL);
    }

    @SuppressWarnings("unused")
    public static String getMessage(Intent intent) {
        return intent.getStringExtra(ServiceUtil.SERVICE_MESSAGE);
    }

    @SuppressWarnings("unused")
    public static int getOrdinal(Intent intent) {
        return intent.getIntExtra(ServiceUtil.SERVICE_ORDINAL, 0);
    }

    public static int getParam(Intent intent) {
        return intent.getIntExtra(ServiceUtil.SERVICE_PARAM, 0);
    }

    public static String getString(Intent intent) {
        return intent.getStringExtra(ServiceUtil.SERVICE_STRING);
    }

    /**
     * Starts as SERVICE_IDLE and is changed only by stickyRequest. It is protected so subclasses
     * can see which request was sent last.
     */
    protected int lastService = ServiceUtil.SERVICE_IDLE;
    /**
     * Non-null exactly while a wake lock taken on wakeup is held. It is cleared when the idle
     * result with param 1 arrives.
     */
    private PowerManager.WakeLock wl = null;

}
