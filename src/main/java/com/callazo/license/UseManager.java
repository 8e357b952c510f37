/*
 * Tracks whether the app is licensed, unlocked by a purchase, or still in a time-limited trial, by
 * combining a licence check, in-app billing inventory and a stored trial start time. The
 * constructor derives a device key, restores the start time and any cached owned SKUs from prefs,
 * then starts the licence check. The allow and dontAllow callbacks then set up billing, and the
 * setup callback queries the inventory, which rebuilds the owned SKUs. Pref keys for owned SKUs
 * and the purchase payload are SHA-256 digests of the user id plus a tag. isUnlocked and
 * getTrialRemaining throw LicensingStateException until a user id is known, and calling them again
 * restarts a pending licence check.
 */
package com.callazo.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.callazo.Utilities.R;
import com.callazo.androidutil.ResourceUtil;
import com.callazo.appframework.CJApp;
import com.callazo.billing.IabHelper;
import com.callazo.billing.IabResult;
import com.callazo.billing.Inventory;
import com.callazo.billing.Purchase;
import com.callazo.billing.SkuDetails;
import com.callazo.licensing.AESObfuscator;
import com.callazo.licensing.LicenseChecker;
import com.callazo.licensing.LicenseCheckerCallback;
import com.callazo.licensing.ResponseData;
import com.callazo.licensing.ServerManagedPolicy;
import com.callazo.utility.HttpConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.callazo.androidutil.ResourceUtil.logd;
import static com.callazo.androidutil.ResourceUtil.remoteLogException;

/**
 * Acts as its own callback for the licence checker and for billing setup, inventory query and
 * purchase, so every asynchronous result arrives in the methods below.
 */
public abstract class UseManager implements LicenseCheckerCallback, IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener {

    /**
     * Turns the trial length, given in hours, into milliseconds.
     */
    public static final long MS_PER_HOUR = 60 * 60 * 1000;
    /**
     * These are the special results of getTrialRemaining; MAX_VALUE cannot collide with a real
     * hour count.
     */
    public static final int TRIAL_ENDED = -1;
    public static final int TRIAL_UNLOCKED = Integer.MAX_VALUE;
    public static final String TAG_UNLOCK = "appUnlocked";
    /**
     * A start time exactly equal to this value makes isUnlocked report true even when no SKU is
     * owned.
     */
    private static final long UNLOCK_MAGIC = 1429848000000L;
    /**
     * SALT and BASE64_PUBLIC_KEY are static and read by the constructor, so they must be set
     * before any instance is created; the key also goes to the billing helper.
     */
    protected static byte[] SALT;
    protected static String BASE64_PUBLIC_KEY;
    private static final String PREF_USERID = "8b6a49989b64";
    private static final String PREF_STARTTIME = "7faacfbb4994";
    private final String deviceId;
    private final List<String> skus;
    /**
     * Holds SKUs whose purchase passed the payload check, or that were cached as owned in prefs; a
     * non-empty set counts as unlocked.
     */
    private final Set<String> skusOwned = new HashSet<>();
    private Context context;
    private String userId;
    private long startTime;
    private LicenseChecker licenseChecker;
    /**
     * licenceChecked is set by dontAllow, or by allow when the server returns no user id but one
     * is cached; licenceCheckInProgress stops checkLicence from starting overlapping checks.
     */
    private boolean licenceChecked;
    private boolean licenceCheckInProgress;
    private IabHelper iapHelper;
    private boolean iabNotAvailable = false;
    private Inventory inventory;
    private int trialLength;
    private MessageDigest messageDigest;
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener;
    private ResourceUtil resourceUtil;
    private static String TAG;
    /**
     * versionChanges, latestVersion and trialTag are filled only from the remote start-time reply.
     */
    private String versionChanges;
    private int latestVersion;
    /**
     * This is the digest of the user id plus TAG_UNLOCK; it is sent as the purchase payload and
     * compared with returned payloads to accept a purchase.
     */
    private String unlockedPref;
    private boolean startUpdated;
    private int trialTag;

    protected UseManager(Context cxt, int trialLength, List<String> skuInventory) {
        context = cxt;
        skus = skuInventory;
        TAG = getClass().getSimpleName();
        this.trialLength = trialLength;
        resourceUtil = CJApp.getResourceUtil();

        // Calculate a device ID that utilises both the MAC address and the Android ID
        String mac = ((WifiManager) cxt.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        deviceId = Settings.Secure.getString(cxt.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (mac == null) mac = deviceId;
        else if (deviceId != null) mac += deviceId;

        mac = digest(mac);
        licenseChecker = new LicenseChecker(cxt, new ServerManagedPolicy(cxt, new
                AESObfuscator(SALT, cxt.getPackageName(), mac)), BASE64_PUBLIC_KEY);
        startTime = resourceUtil.getLongPref(PREF_STARTTIME, 0L);
        // The first run records the current time as the trial start. Afterwards the value only
        // moves earlier, through the remote reply or halveTrial.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            resourceUtil.putPref(PREF_STARTTIME, startTime);
        }

        // Pick up sku and userid cached prefs
        userId = resourceUtil.getPref(PREF_USERID);
        // Cached SKU flags are keyed by digests of the user id, so they are only read once a user
        // id has been stored by an earlier allow.
        if (!TextUtils.isEmpty(userId)) {
            unlockedPref = makePref(UseManager.TAG_UNLOCK);
            for (String sku : skuInventory) {
                if (resourceUtil.getBooleanPref(makePref(sku))) {
                    logd(TAG, "Got sku %s from pref %s", sku, makePref(sku));
                    skusOwned.add(sku);
                }
            }
        }
        logd(TAG, "Got userid %s and %d skus from prefs, startTime=%d", userId, skusOwned.size(), startTime);

        // The result arrives later in allow, dontAllow or applicationError.
        licenseChecker.checkAccess(this);
    }

    /**
     * From 48 hours up the time is shown in days, rounding up a remainder of 18 hours or more: 66
     * gives (66+6)/24 = 3 days, 65 gives 2. Values from 2 to 47 are shown as hours, and tag
     * appears only when the trial has ended.
     */
    public static String getReminderString(int trialRemaining, int tag) {
        String msg;
        if (trialRemaining == UseManager.TRIAL_ENDED) {
            msg = "Your trial has ended (" + tag + ").\n";
        } else if (trialRemaining >= 48) {
            msg = "Your trial has " + ((trialRemaining + 6) / 24) + " days remaining.\n";
        } else if (trialRemaining == 1) {
            msg = "Your trial has 1 hour remaining.\n";
        } else if (trialRemaining == 0) {
            msg = "Your trial is nearly up!\n";
        } else {
            msg = "Your trial has " + trialRemaining + " hours remaining.\n";
        }
        return msg;
    }

    /**
     * Never waits: with no inventory yet, it starts billing setup or a fresh query and throws, so
     * callers retry later; onQueryInventoryFinished fills the field.
     */
    public Inventory getInventory() throws LicensingStateException {
        if (inventory == null) {
            if (iapHelper == null) iapSetup();
            else iapHelper.queryInventoryAsync(true, skus, this);
            throw new LicensingStateException("Inventory not yet available");
        }
        return inventory;
    }

    public String getVersionChanges() {
        return versionChanges;
    }

    public int getLatestVersion() {
        return latestVersion;
    }

    private void iapSetup() {
        // Does nothing while a helper exists; setup completes in onIabSetupFinished.
        if (iapHelper == null) {
            //noinspection ConstantConditions
            iapHelper = new IabHelper(context, BASE64_PUBLIC_KEY);
            iapHelper.enableDebugLogging(true);
            logd(TAG, "Starting IAP setup.");
            iapHelper.startSetup(this);
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        logd(TAG, "Setup finished.");

        // On failure the helper is dropped, so a later getInventory, allow or dontAllow builds a
        // new one.
        if (!result.isSuccess()) {
            logd(TAG, "Error setting up in-app billing: %s", result.toString());
            // response 3: billing unavailable
            if (result.getResponse() == 3) {
                iabNotAvailable = true;
            }
            iapHelper = null;
        } else {
            // Have we been disposed of in the meantime? If so, quit.
            if (iapHelper == null) return;

            logd(TAG, "Setup successful. Querying inventory.");
            iapHelper.queryInventoryAsync(true, skus, this);
        }
    }

    /**
     * Concatenates the user id with a tag before digesting, so keys differ per user; mode selects
     * the Base64 flags.
     */
    private String makePref(String tag, int mode) {
        return digest(userId + tag, mode);
    }

    private String makePref(String tag) {
        return makePref(tag, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * On success the owned set is rebuilt from scratch. Cached flags for every listed SKU are
     * removed, then set again only for purchases whose payload passes checkPayload, so purchases
     * no longer reported stop counting. A failed query leaves the inventory field and cached SKUs
     * unchanged.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory invent) {
        logd(TAG, "Query inventory finished.");

        // Have we been disposed of in the meantime? If so, quit.
        if (iapHelper == null) return;

        if (result.isFailure()) {
            logd(TAG, "Failed to query inventory: %s", result);
        } else {
            logd(TAG, "Query inventory was successful. Inventory = %s", invent.toString());
            inventory = invent;
            skusOwned.clear();
            // Check for items we own. Notice that for each purchase, we check
            // the developer payload to see if it's correct!
            SharedPreferences.Editor edit = resourceUtil.getPrefs().edit();
            for (SkuDetails skd : invent.getSkus()) {
                edit.remove(makePref(skd.getProductId()));
            }
            for (Purchase p : invent.getAllPurchases()) {
                logd(TAG, "Purchased item: %s - pref %s", p.toString(), makePref(p.getProductId()));
                if (checkPayload(p.getDeveloperPayload())) {
                    edit.putBoolean(makePref(p.getProductId()), true);
                    skusOwned.add(p.getProductId());
                } else {
                    logd(TAG, "Developer payload = %s - unlockedPref = %s", p.getDeveloperPayload(), unlockedPref);
                }
            }
            // All removals and additions are applied together in one edit.
            edit.apply();
            logd(TAG, "getInventory(sku) returns %d", skusOwned.size());
        }
    }

    /**
     * Accepts either the URL-safe unpadded digest or the one with default Base64 flags (mode 0),
     * so payloads encoded either way match. Returns false while no user id is known.
     */
    private boolean checkPayload(String payload) {
        if (payload == null || userId == null) return false;
        logd(TAG, "Checkpayload: makepref()=%s, makepref(0)=%s, payload=%s", unlockedPref, makePref(TAG_UNLOCK, 0), payload);
        return payload.equals(unlockedPref) || payload.equals(makePref(TAG_UNLOCK, 0));
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Returns only after a final answer. Until then it starts at most one check and throws. True
     * means a user id is known, either from allow in this run or from prefs.
     */
    public boolean checkLicence() throws LicensingStateException {
        if (!licenceChecked) {
            if (!licenceCheckInProgress) {
                licenceCheckInProgress = true;
                licenseChecker.checkAccess(this);
            }
            throw new LicensingStateException("Licence check in progress");
        }
        return !TextUtils.isEmpty(userId);
    }

    /**
     * Without a user id it calls checkLicence and throws, either that method's exception or its
     * own. With one, it is unlocked when any SKU is owned or the start time equals UNLOCK_MAGIC.
     */
    public boolean isUnlocked() throws LicensingStateException {
        if (TextUtils.isEmpty(userId)) {
            checkLicence();
            throw new LicensingStateException("Licence not yet checked");
        }
        return !(skusOwned.isEmpty() && startTime != UNLOCK_MAGIC);
    }

    /**
     * A fresh user id from the server is saved, its unlock payload computed and billing set up. In
     * that branch licenceChecked stays false, so a later direct checkLicence starts another check.
     * With no server user id but a cached one, the licence counts as confirmed and the remote
     * start time is fetched.
     */
    @Override
    public void allow(int reason, ResponseData responseData) {
        licenceCheckInProgress = false;
        if (responseData != null && responseData.userId != null) {
            userId = responseData.userId;
            resourceUtil.putPref(PREF_USERID, userId);
            unlockedPref = makePref(TAG_UNLOCK);
            logd(TAG, "Licence is confirmed");
            iapSetup();
        } else {
            if (userId != null) {
                logd(TAG, "Licence is confirmed (cached)");
                licenceChecked = true;
                updateStartTimeFromNet();
            }
        }
    }

    /**
     * A denial still completes the check. The remote start time is refreshed only for a known user
     * id, and billing is set up so purchases stay possible.
     */
    @Override
    public void dontAllow(int reason) {
        licenceCheckInProgress = false;
        licenceChecked = true;
        if (!TextUtils.isEmpty(userId)) updateStartTimeFromNet();
        logd(TAG, "App is unlicenced");
        iapSetup();
    }

    /**
     * Reads the first line of the reply on a background thread and parses it on the main thread.
     * The line is split on '&' into seconds since the epoch, an optional trial tag, then the
     * latest version and a URL-encoded change note when there are four or more parts.
     */
    private void updateStartTimeFromNet() {
        AsyncTask<String, Void, String> updater = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... args) {
                String url = args[0];
                String timeStr = null;
                try {
                    InputStream content = HttpConnector.getStreamFromUrl(url);
                    BufferedReader in = new BufferedReader(new InputStreamReader(content));
                    timeStr = in.readLine();
                    in.close();
                    // A line containing html is treated as an error page and discarded.
                    if (timeStr != null && timeStr.contains("html")) timeStr = null;
                } catch (IOException e) {
                    logd(TAG, "Exception checking remote time: %s", e.toString());
                    timeStr = null;
                }
                return timeStr;
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null) {
                    try {
                        String[] parts = s.split("&");
                        long v = Long.parseLong(parts[0]) * 1000;
                        if (parts.length > 1) trialTag = Integer.parseInt(parts[1]);
                        if (parts.length >= 4) {
                            latestVersion = Integer.parseInt(parts[2]);
                            versionChanges = Uri.decode(parts[3]);
                        }
                        logd(TAG, "Read remote start time of %d", v);
                        // The start time only moves earlier, so the remote value can shorten the
                        // trial but never extend it. For example, a local start of 1,000,000,000
                        // ms and a reply of 900000 give 900,000,000 ms, which replaces it.
                        if (v < startTime) {
                            startTime = v;
                            resourceUtil.putPref(PREF_STARTTIME, startTime);
                            startUpdated = true;
                        }
                    } catch (NumberFormatException nfe) {
                        logd(TAG, "Exception parsing remote value: %s", s);
                        remoteLogException(nfe);
                    }
                }
            }
        };

        // A system property can override the URL; the URL-encoded user id, app version and package
        // are added as query parameters.
        updater.execute(System.getProperty("callazo.starttime.url", context.getString(R.string.update_start_time_url)) + "?edition=" + Uri.encode(userId) +
                "&version=" + ResourceUtil.getAppVersion() + "&package=" + ResourceUtil.getPackageName());
    }

    /**
     * Clears both flags so the next checkLicence starts a new check.
     */
    @Override
    public void applicationError(int errorCode) {
        licenceCheckInProgress = false;
        licenceChecked = false;
    }

    /**
     * Returns TRIAL_UNLOCKED, TRIAL_ENDED, or the hours left rounded to the nearest hour. For
     * example, 1 h 40 min left gives (100 + 30) / 60 min = 2, and 0 means less than half an hour
     * remains.
     */
    public int getTrialRemaining() throws LicensingStateException {
        if (TextUtils.isEmpty(userId)) {
            checkLicence();
            throw new LicensingStateException("Licence not yet checked");
        }
        if (isUnlocked()) return TRIAL_UNLOCKED;
        long endTime = startTime + trialLength * MS_PER_HOUR;
        long now = System.currentTimeMillis();
        if (endTime <= now) return TRIAL_ENDED;
        long remaining = endTime - now;
        // Add 30 min, so that we don't get e.g. 2 hrs 35 min remaining showing as 2 hours
        return (int) ((remaining + MS_PER_HOUR / 2) / MS_PER_HOUR);
    }

    /**
     * unlockedPref is sent as the developer payload. This object receives the result first, so it
     * can check and cache it before passing it to listener. Billing setup must have succeeded,
     * because iapHelper is used directly.
     */
    public void launchPurchase(Activity activity, String skuID, int requestCode,
                               IabHelper.OnIabPurchaseFinishedListener listener) {
        purchaseListener = listener;
        iapHelper.launchPurchaseFlow(activity, skuID, requestCode, this, unlockedPref);
    }

    /**
     * A success whose payload differs from unlockedPref becomes a failure result with response 5
     * before it is passed on. An accepted SKU is cached under its digest key, so the constructor
     * restores it on the next run.
     */
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        if (iapHelper == null) return;

        if (result.isSuccess()) {
            if (info.getDeveloperPayload().equals(unlockedPref)) {
                resourceUtil.putPref(makePref(info.getProductId()), true);
                skusOwned.add(info.getProductId());
                logd(TAG, "Success purchasing: " + info.getProductId());
            } else {
                // response 5: developer error
                result = new IabResult(5, "Authenticity check failed");
            }
        } else {
            logd(TAG, "Error purchasing: " + result);
        }
        purchaseListener.onIabPurchaseFinished(result, info);
    }

    /**
     * Passes purchase activity results to the billing helper; false means nothing here handled the
     * result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iapHelper == null) return false;

        return iapHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private String digest(String input) {
        return digest(input, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The MessageDigest is created once and reset before each use, so it is shared state between
     * calls. Returns null when SHA-256 is unavailable. getBytes uses the platform default charset.
     */
    private String digest(String input, int base64Flags) {
        String out = null;
        try {
            if (messageDigest == null) messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            messageDigest.update(input.getBytes());
            out = Base64.encodeToString(messageDigest.digest(), base64Flags);
        } catch (NoSuchAlgorithmException ignored) {
        }
        return out;
    }

    // Halves the remaining trial time
    public void halveTrial() {
        // Moving the start back by half the remainder halves it: with 10 h left, the start moves 5
        // h earlier and 5 h remain. Nothing changes once the trial has ended. Before a user id
        // exists, the logging call throws, and that exception is swallowed after the new start
        // time has already been saved.
        try {
            long endTime = startTime + trialLength * MS_PER_HOUR;
            long remainder = endTime - System.currentTimeMillis();
            if (remainder > 0) {
                startTime = startTime - remainder / 2;
                resourceUtil.putPref(PREF_STARTTIME, startTime);
            }
            logd(TAG, "Time remaining = %d, starttime=%s", getTrialRemaining(), new Date(startTime).toString());
        } catch (LicensingStateException ignored) {
        }
    }

    public int getTrialTag() {
        return trialTag;
    }
}
