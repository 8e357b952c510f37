/*
 * Runs an Android service that takes request codes from start intents, answers quick ones at once
 * and queues the rest on a worker HandlerThread, reporting each outcome as a local broadcast with
 * the SERVICE_RESULT action. onStartCommand feeds handleCommand on the main thread, which answers
 * licence, trial, inventory and queue queries directly and passes setup and unrecognised codes to
 * IntentHandlerThread, whose looper calls onHandleIntent. requestCount tracks queued work so the
 * service can broadcast SERVICE_IDLE when the queue drains. Licensing calls that throw
 * LicensingStateException are flagged and retried on the main looper every 30 seconds. Helpers
 * copy bundled database assets, follow HTTP redirects, pick unused download file names and turn
 * progress into notifications or progress broadcasts.
 */
package com.callazo.androidutil;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.callazo.Utilities.R;
import com.callazo.appframework.CJApp;
import com.callazo.billing.Inventory;
import com.callazo.license.LicensingStateException;
import com.callazo.license.UseManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class ServiceUtil extends Service {

  public static final String SERVICE_WAKEUP = "com.callazo.utility.ServiceUtil.WAKEUP";
  public static final String SERVICE_SETUP = "com.callazo.utility.ServiceUtil.SERVICE_SETUP";

  public static final String DB_VERSION_PREF = "database_version";
  public static final String TAG = ServiceUtil.class.getSimpleName();
  /**
   * Request codes are offsets from REQ_BASE, from 26501 for PROGRESSREPORT to 26520 for
   * WALLED_GARDEN; 0 means no request and handleCommand ignores it.
   */
  protected static final int REQ_BASE = 26500;
  public static final int PROGRESSREPORT = REQ_BASE + 1;
  public static final int DONE = REQ_BASE + 2;
  public static final int SERVICE_IDLE = REQ_BASE + 3;
  public static final int STARTUP = REQ_BASE + 4;
  public static final int STOPSERVICE = REQ_BASE + 5;
  public static final int ERROR = REQ_BASE + 6;
  public static final int GETQUEUE = REQ_BASE + 7;
  public static final int DOWNLOAD = REQ_BASE + 8;
  public static final int DOWNLOAD_OPEN = REQ_BASE + 9;
  public static final int CHECK_LICENCE = REQ_BASE + 10;
  public static final int GET_TRIAL_TIME = REQ_BASE + 11;
  public static final int IS_UNLOCKED = REQ_BASE + 12;
  public static final int GET_INVENTORY = REQ_BASE + 13;
  public static final int HALVE_TRIAL = REQ_BASE + 14;
  public static final int GET_UPDATE_INFO = REQ_BASE +15;
  public static final int CLEANUP = REQ_BASE + 16;
  public static final int OOPS = REQ_BASE + 17;
  public static final int DOING_SETUP = REQ_BASE + 18;
  public static final int PROGRESS_MSG = REQ_BASE + 19;
  public static final int WALLED_GARDEN = REQ_BASE + 20;
  public static final int INVALID_REQUEST = -1;

  public static final String SERVICE_RESULT = "com.callazo.utility.ServiceUtil.REQUEST_PROCESSED";
  public static final String SERVICE_REQUEST = "SERVICE_Request";
  public static final String SERVICE_PARAM = "SERVICE_Param";
  public static final String SERVICE_STRING = "SERVICE_String";
  public static final String SERVICE_STRING2 = "SERVICE_string2";
  public static final String SERVICE_MESSAGE = "SERVICE_message";
  public static final String SERVICE_ORDINAL = "SERVICE_ordinal";
  public static final String SERVICE_PARCEL = "SERVICE_parcel";
  public static final String SERVICE_LISTPARCEL = "SERVICE_list";
  public static final int LICENCE_VALID = 1;
  public static final int LICENCE_INVALID = 2;
  /**
   * getStream gives up and throws once this many redirect responses have been followed.
   */
  public static final int MAX_REDIRECTS = 4;

  protected IntentHandlerThread serviceThread;
  protected List<IntentHandlerThread> handlers = new ArrayList<IntentHandlerThread>();
  /**
   * Counts intents queued on the worker and not yet finished: handleCommand increments it before
   * queuing and onHandleIntent decrements it afterwards, so reaching zero marks the worker as
   * idle.
   */
  protected AtomicInteger requestCount = new AtomicInteger();
  protected LocalBroadcastManager broadcaster;
  protected ResourceUtil resources;
  /**
   * Written by doSetup on the worker thread and read by handleCommand on the main thread to decide
   * whether STARTUP still needs setup.
   */
  protected boolean isSetup = false;
  protected NotificationManager notificationManager;
  protected boolean stopping = false;
  protected UseManager useManager;
  protected int trialRemaining;

  private Handler uiThreadHandler;
  /**
   * Delay in milliseconds (30 seconds) before delayedRunnable retries deferred licensing requests.
   */
  private static final long DELAY_TIME = 30000;

  private ConnectivityManager connectivityManager;
  private BroadcastReceiver receiver;
  private String appName;
  /**
   * These flags are set when a licensing call threw LicensingStateException, and are cleared only
   * after delayedRunnable completes the request.
   */
  private boolean getInventoryRequested;
  private boolean licenceCheckRequested;
  private boolean getTrialTimeRequested;
  private boolean checkTrialTime;

  /**
   * Retries each flagged request in a fixed order; if one throws, it and any later flags stay set,
   * and checkLater books another try 30 seconds on, so requests repeat until they succeed or
   * stopping is set.
   */
  Runnable delayedRunnable = new Runnable() {
    @Override
    public void run() {
      if (!stopping) {
        try {
          if (licenceCheckRequested) {
            sendResult(CHECK_LICENCE, useManager.checkLicence() ? 1 : 0);
            licenceCheckRequested = false;
          }
          if (getTrialTimeRequested) {
            trialRemaining = useManager.getTrialRemaining();
            sendResult(GET_TRIAL_TIME, trialRemaining);
            getTrialTimeRequested = false;
          }
          if (getInventoryRequested) {
            sendInventory();
            getInventoryRequested = false;
          }
        } catch (LicensingStateException e) {
          logException(e);
          checkLater();
        }
      }
    }
  };

  void logException(Exception e) {
    ResourceUtil.logMsg("%s", e.toString());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) return START_NOT_STICKY; // just in case of odd behaviour
    // A missing request extra reads as 0, which handleCommand treats as nothing to do.
    int request = intent.getIntExtra(SERVICE_REQUEST, 0);
    return handleCommand(intent, request);
  }

  /**
   * Runs on the main thread; licence, trial, inventory and queue queries are answered inline,
   * while setup and any unrecognised code go to the worker thread and count as pending work.
   */
  protected int handleCommand(Intent intent, int request) {
    switch (request) {
      case 0:
        break;
      case STARTUP:
        if (!isSetup) {
          sendResult(DOING_SETUP);
          requestCount.incrementAndGet();
          // The code is rewritten so the worker runs doSetup; the worker broadcasts STARTUP with
          // the network flag itself once setup finishes.
          intent.putExtra(SERVICE_REQUEST, DOING_SETUP);
          serviceThread.sendMessage(intent);
        } else {
          sendResult(STARTUP, resources.isNetAvailable() ? 1 : 0);
        }
        break;
      case GETQUEUE:
        sendResult(GETQUEUE,getQueueListing());
        break;
      case GET_UPDATE_INFO:
        // A broadcast is sent only when the reported version is newer than the installed app
        // version; otherwise the request gets no reply.
        int versionNo = useManager.getLatestVersion();
        if (versionNo > ResourceUtil.getAppVersion()) {
          sendResult(GET_UPDATE_INFO, useManager.getVersionChanges());
        }
        break;
      case CHECK_LICENCE:
        if (useManager != null) {
          try {
            sendResult(CHECK_LICENCE, useManager.checkLicence() ? 1 : 0);
          } catch (LicensingStateException e) {
            // The licence state is not ready yet, so the request is flagged for delayedRunnable
            // instead of being answered.
            licenceCheckRequested = true;
          }
        }
        break;
      case GET_TRIAL_TIME:
        if (useManager != null) {
          try {
            trialRemaining = useManager.getTrialRemaining();
            int trialTag  = useManager.getTrialTag();
            // The remaining trial goes in SERVICE_PARAM and the trial tag in SERVICE_ORDINAL.
            sendResult(GET_TRIAL_TIME, trialRemaining,trialTag);
          } catch (LicensingStateException e) {
            getTrialTimeRequested = true;
          }
        }
        break;
      case GET_INVENTORY:
        try {
          sendInventory();
        } catch (LicensingStateException e) {
          getInventoryRequested = true;
        }
        break;
      case HALVE_TRIAL:
        useManager.halveTrial();
        break;
      default:
        // Counted before queuing so onHandleIntent's decrement on the worker cannot reach zero
        // before the increment.
        requestCount.incrementAndGet();
        serviceThread.sendMessage(intent);
        break;
    }
    if (licenceCheckRequested || getInventoryRequested || getTrialTimeRequested) {
      // checkLater cancels any pending retry first, so repeated deferrals keep a single retry
      // scheduled.
      checkLater();
    }
    // SERVICE_IDLE with param 0 tells listeners work is still queued; onHandleIntent sends param 1
    // when the count returns to zero.
    if (requestCount.get() != 0) sendResult(SERVICE_IDLE, 0);
    return START_NOT_STICKY;
  }


  protected void doSetup() {

    // Copies each database file named in R.array.database_files from assets unless the recorded
    // version is current and the file already looks complete.
    final int versionNo = resources.getRes().getInteger(R.integer.database_version);
    int lastDBVersion = resources.getIntPref(DB_VERSION_PREF, 0);
    String dbNames[] = resources.getRes().getStringArray(R.array.database_files);
    for (String name : dbNames) {
      File db = getDatabasePath(name);
      // For example, with recorded and resource version both 3, a 5000-byte file is skipped, while
      // a 500-byte or missing file is copied again.
      if (lastDBVersion >= versionNo && db.exists() && db.length()>= 1000) {
        ResourceUtil.logMsg("Skipped database file %s, length %d",db.getName(),db.length());
        continue;
      }
      try {
        copyDataBase(name);
        ResourceUtil.logMsg("Copied database file %s", name);
        // delete journal file
        db = getDatabasePath(name + "-journal");
        // A stale SQLite rollback journal from the replaced file could otherwise be applied to the
        // fresh copy.
        if (db.exists()) db.delete();
      } catch (IOException e) {
        ResourceUtil.logMsg("Exception copying database file %s", name);
        ResourceUtil.remoteLogException(e);
        // A partial copy is removed, so the next start copies the file again.
        getDatabasePath(name).delete();
      }
    }

    // The version is recorded and isSetup is set even when a copy failed; the failure is logged
    // and the file left missing, so it is copied on a later start.
    resources.putPref(DB_VERSION_PREF, versionNo);
    isSetup = true;
  }

  /**
   * Serialises the inventory to JSON with Jackson; a LicensingStateException from getInventory
   * goes to the caller so it can defer, while a JSON failure still sends a reply with an empty
   * string.
   */
  private void sendInventory() throws LicensingStateException {
    Inventory inventory = useManager.getInventory();
    ObjectMapper mapper = new ObjectMapper();

    try {
      String result = mapper.writeValueAsString(inventory);
      sendResult(GET_INVENTORY,result);
    } catch (JsonProcessingException e) {
      ResourceUtil.logMsg("JSON error on inventory: %s",e.toString());
      sendResult(GET_INVENTORY,"");
    }
  }

  /**
   * Posts on the main looper, so delayedRunnable runs on the same thread as handleCommand and
   * shares its flags without locking.
   */
  private void checkLater() {
    uiThreadHandler.removeCallbacks(delayedRunnable);
    uiThreadHandler.postDelayed(delayedRunnable, DELAY_TIME);
  }

  /**
   * Joins the toString of each handler thread, which lists its running and pending intents.
   */
  private String getQueueListing() {
    StringBuilder sb = new StringBuilder();
    for (IntentHandlerThread th : handlers) {
      sb.append(th.toString());
    }
    return sb.toString();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    ResourceUtil.logMsg("Service stopped");
    // Pairs with the registration in onCreate.
    unregisterReceiver(receiver);
    for (IntentHandlerThread th : handlers) {
      th.quit();
    }
    // Writes out responses cached by getStream, which enables caching on each connection.
    final HttpResponseCache cache = HttpResponseCache.getInstalled();
    if (cache != null) {
      cache.flush();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ResourceUtil.logMsg("Service started");
    resources = CJApp.getResourceUtil();
    broadcaster = LocalBroadcastManager.getInstance(this);
    appName = getApplicationContext().getClass().getSimpleName();
    // Used only to schedule delayedRunnable on the main thread.
    uiThreadHandler = new Handler(Looper.getMainLooper());
    // The thread starts inside its constructor, so it can accept intents immediately; adding it to
    // handlers lets getQueueListing and onDestroy reach it.
    serviceThread = new IntentHandlerThread(getClass().getSimpleName(), this);
    handlers.add(serviceThread);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    // Records the current state once before the receiver exists, so resources reflects
    // connectivity from the start.
    setNetAvailable();
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        setNetAvailable();
      }
    };
    registerReceiver(receiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /**
   * Reports the network as available when an active network is connected or connecting; when it is
   * available and useManager exists, a licence check is flagged for the next handleCommand or
   * retry to pick up.
   */
  private void setNetAvailable() {
    try {
      boolean available = false;
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) available = true;
      resources.setNetAvailable(available);
      if (available && useManager != null) {
        licenceCheckRequested = true;
      }
    } catch (Exception ignored) {
      // network state is left unchanged on failure
    }
  }

  /**
   * Setting stopping makes any later delayedRunnable run do nothing.
   */
  protected void onStopService() {
    stopping = true;
    stopSelf();
  }

  /**
   * Runs on the worker thread for every queued intent; codes not handled here still reach the
   * decrement so the idle count stays balanced.
   */
  protected void onHandleIntent(Intent intent) {
    int request = intent.getIntExtra(SERVICE_REQUEST, 0);
    switch (request) {
      case STOPSERVICE:
        onStopService();
        sendResult(STOPSERVICE);
        break;
      case DOING_SETUP:
        doSetup();
        sendResult(STARTUP, resources.isNetAvailable() ? 1 : 0);
        break;
    }
    // Only the call that brings the count to zero fires onIdle and the idle broadcast.
    if (requestCount.decrementAndGet() == 0) {
      onIdle();
      sendResult(SERVICE_IDLE, 1);
    }
  }

  protected void onIdle() {

  }

  /**
   * Worker thread that runs queued intents one at a time in arrival order and keeps a list of
   * pending intents plus the one running, for status listings.
   */
  protected static class IntentHandlerThread extends HandlerThread {

    private final List<Intent> requests = new ArrayList<Intent>();
    private volatile Intent current = null;
    /**
     * Held weakly so a queued thread does not keep a destroyed service alive; once the service is
     * collected, the next message quits the thread.
     */
    WeakReference<ServiceUtil> service;
    private final Handler handler;

    public IntentHandlerThread(String name, ServiceUtil svc) {
      super(name);
      service = new WeakReference<ServiceUtil>(svc);
      // getLooper blocks until the started thread has prepared its looper, so start must come
      // first.
      start();
      handler = new MyHandler(this, getLooper());
    }

    public void handleMessage(Message msg) {
      ServiceUtil svc = service.get();
      if (svc == null) {
        quit();
      } else {
        // The lock is held only while current and requests change, so they stay consistent for
        // toString, and sendMessage and toString on another thread never wait for a long intent.
        Intent intent = (Intent) msg.obj;
        synchronized (this) {
          current = intent;
          // The intent leaves the pending list as it starts, so toString never shows it both as
          // running and as pending.
          requests.remove(current);
        }
        svc.onHandleIntent(intent);
        synchronized (this) {
          current = null;
        }
      }
    }

    /**
     * The intent is recorded under the lock before it is posted, so a listing taken in between
     * still shows it as pending.
     */
    public void sendMessage(Intent intent) {
      synchronized (this) {
        requests.add(intent);
      }
      handler.sendMessage(handler.obtainMessage(0, intent));
    }

    @Override
    public String toString() {
      // The running intent is marked with " *", and pending intents follow newest first, one per
      // tabbed line.
      StringBuilder sb = new StringBuilder(getName()).append(":\n");
      synchronized (this) {
        if (current != null) {
          sb.append(Scheduler.intentToString(current));
          sb.append(" *\n");
        }
        for (int i = requests.size(); i != 0; ) {
          sb.append("\t");
          sb.append(Scheduler.intentToString(requests.get(--i))).append("\n");
        }
      }
      return sb.toString();
    }
  }

  /**
   * A Handler that saves a reference to an IntentHandlerThread as a weak reference
   * This allows the IntentHandlerThread to be garbage collected while a handler is outstanding
   */
  static class MyHandler extends Handler {
    WeakReference<IntentHandlerThread> iht;

    public MyHandler(IntentHandlerThread iht, Looper looper) {
      super(looper);
      this.iht = new WeakReference<IntentHandlerThread>(iht);
    }

    @Override
    public void handleMessage(Message msg) {
      IntentHandlerThread thread = iht.get();
      // If the thread has been collected, the message is dropped.
      if (thread != null) {
        thread.handleMessage(msg);
      }
    }
  }

  /**
   * Writes the asset of the same name over the file at the database path in 1 KB chunks; both
   * streams are closed even when a read or write throws.
   */
  private void copyDataBase(String dbname) throws IOException {

    //Open your local db as the input stream
    InputStream myInput = getAssets().open(dbname);

    File outFileName = getDatabasePath(dbname);

    //Make sure this directory exists
    File dir = outFileName.getParentFile();
    // getDatabasePath does not create the databases directory, so it may be missing on first run.
    if (!dir.exists())
      dir.mkdirs();

    //Open the empty db as the output stream
    OutputStream myOutput = new FileOutputStream(outFileName);

    //transfer bytes from the inputfile to the outputfile
    byte[] buffer = new byte[1024];
    int length;
    try {
      while ((length = myInput.read(buffer)) > 0) {
        myOutput.write(buffer, 0, length);
      }
    } finally {
      myOutput.close();
      myInput.close();
    }

  }

  /**
   * Returns an empty string when no id is stored or when it was stored under a different app
   * version, so an upgrade makes callers see no id.
   */
  public String getGcmRegistrationId() {
    String registrationId = resources.getPref(R.string.gcm_regid);
    if (registrationId == null || registrationId.isEmpty()) {
      return "";
    }
    int registeredVersion = resources.getIntPref(R.string.gcm_reg_version);
    int currentVersion = ResourceUtil.getAppVersion();
    if (registeredVersion != currentVersion) {
      ResourceUtil.logMsg("App version changed.");
      return "";
    }
    return registrationId;
  }

  /**
   * Stores the id with the current app version, which getGcmRegistrationId compares on each read.
   */
  public void setGcmRegistrationId(String regid) {
    int currentVersion = ResourceUtil.getAppVersion();
    resources.putPref(R.string.gcm_regid, regid);
    resources.putPref(R.string.gcm_reg_version, currentVersion);
  }

  /**
   * Finds a name not yet used in the download directory: first fileName, then "0.fileName" up to
   * "99.fileName", then a random UUID prefix.
   */
  protected File getOutputFile(String fileName) {
    File dir = resources.getDownloadDirectory();
    File file, testFile = new File(dir, fileName);
    int attempt = 0;
    // For example, if "a.pdf" and "0.a.pdf" exist, the loop stops at "1.a.pdf"; if all 100
    // numbered names exist, attempt reaches 100 and the UUID form is used.
    while (testFile.exists() && attempt != 100) {
      testFile = new File(dir, Integer.toString(attempt++) + "." + fileName);
    }
    if (testFile.exists()) {
      testFile = new File(dir, UUID.randomUUID().toString() + "." + fileName);
    }
    file = testFile;
    return file;
  }

  /**
   * Follows up to MAX_REDIRECTS redirects by hand and returns a buffered stream for the first
   * response that is not 301, 302 or 303.
   */
  protected InputStream getStream(String url) throws IOException {
    InputStream is;
    URL aURL = new URL(url);
    int count = 0;
    while (count != MAX_REDIRECTS) {
      ResourceUtil.logMsg("fetching URL %s", aURL.toString());
      HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
      conn.setReadTimeout(10000);
      conn.setConnectTimeout(10000);
      conn.setInstanceFollowRedirects(true);
      conn.setUseCaches(true);
      int status = conn.getResponseCode();
      if (status != HttpURLConnection.HTTP_MOVED_TEMP && status != HttpURLConnection.HTTP_MOVED_PERM && status != 303) {
        is = conn.getInputStream();
        return new BufferedInputStream(is, 32768);
      }
      // The next attempt connects to the Location header of the redirect response.
      aURL = new URL(conn.getHeaderField("Location"));
      count++;
    }
    throw new IOException("Too many redirects");
  }

  /**
   * Shows an ongoing notification whose icon level animates and whose text shows the percentage
   * done; max must be nonzero.
   */
  protected class StatusNotifier implements ProgressListener {

    public static final int DELAY = 40;
    public static final int STEPS = 26;
    int last = -1;
    NotificationCompat.Builder builder;
    int progress = 0;
    private String msg;
    int imageId;
    private int max;
    private int id;

    public StatusNotifier(String msg, int imageId, int max, int id) {
      this.msg = msg;
      this.imageId = imageId;
      this.max = max;
      this.id = id;

      builder = new NotificationCompat.Builder(ServiceUtil.this)
              .setSmallIcon(imageId)
              .setContentText(msg)
              .setOngoing(true)
              .setContentTitle(appName);

    }

    @Override
    public void incProgress(int value) {
      progress += value;
      // The step advances every 40 ms and cycles through 0 to 25, so the notification is rebuilt
      // at most once per 40 ms; for example, at 1000 ms the step is 25 and at 1040 ms it wraps to
      // 0.
      int step = (int) ((System.currentTimeMillis() / DELAY) % STEPS);
      if (step != last) {
        last = step;
        builder.setSmallIcon(imageId, step);
        // Integer percentage: progress 150 of max 400 shows "msg - 37%".
        builder.setContentText(String.format(Locale.US, "%s - %d%%", msg, progress * 100 / max));
        notificationManager.notify(id, builder.build());
      }
    }

    public void cancel() {
      notificationManager.cancel(id);
    }

  }

  /**
   * Sends PROGRESSREPORT broadcasts carrying param, the integer percentage and msg, but only when
   * the percentage changes.
   */
  protected class Notifier implements ProgressListener {
    int progress = 0;
    int last = -1;
    int param;
    int max;
    private String msg;

    public Notifier(int param, int max, String msg) {
      this.param = param;
      this.max = max;
      this.msg = msg;
    }

    @Override
    public void incProgress(int value) {
      progress += value;
      // With max 200, progress 1 stays at 0% and sends nothing after the first report, while
      // progress 2 gives 1% and sends.
      if (progress * 100 / max != last) {
        last = progress * 100 / max;
        sendResult(PROGRESSREPORT, param, last, msg);
      }
    }

    /**
     * Resets the scale and position; last is kept, so the next increment reports only if its
     * percentage differs from the last one sent.
     */
    public void setParams(int max, int current) {
      this.max = max;
      this.progress = current;
    }
  }

  /**
   * Every other sendResult overload passes zeros and nulls here; null message, parcel or list
   * extras are left out, so receivers can test for their presence.
   */
  public void sendResult(int request, int param, int ordinal, String message, Parcelable parcel,
                         Collection<? extends Parcelable> list) {
    Intent intent = new Intent(SERVICE_RESULT);
    intent.putExtra(SERVICE_REQUEST, request);
    intent.putExtra(SERVICE_PARAM, param);
    intent.putExtra(SERVICE_ORDINAL, ordinal);
    if (message != null) {
      intent.putExtra(SERVICE_MESSAGE, message);
    }
    if (parcel != null) {
      intent.putExtra(SERVICE_PARCEL, parcel);
    }
    if (list != null) {
      // The collection is copied because putParcelableArrayListExtra takes an ArrayList.
      intent.putParcelableArrayListExtra(SERVICE_LISTPARCEL, new ArrayList<Parcelable>(list));
    }

    broadcaster.sendBroadcast(intent);
  }

  public void sendResult(int request, int param, int ordinal, String message) {
    sendResult(request, param, ordinal, message, null, null);
  }

  public void sendResult(int request, int param, String message) {
    sendResult(request, param, 0, message, null, null);
  }

  public void sendResult(int request, String message) {
    sendResult(request, 0, 0, message, null, null);
  }

  public void sendResult(int request, int param, int value) {
    sendResult(request, param, value, null, null, null);
  }

  public void sendResult(int request, int param) {
    sendResult(request, param, 0, null, null, null);
  }

  public void sendResult(int request) {
    sendResult(request, 0, 0, null, null, null);
  }

  public void sendResult(int request, Parcelable parcel) {
    sendResult(request, 0, 0, null, parcel, null);
  }


  public void sendResult(int request, Parcelable parcel, Collection<? extends Parcelable> list) {
    sendResult(request, 0, 0, null, parcel, list);
  }

  public void sendResult(int request, Collection<? extends Parcelable> list) {
    sendResult(request, 0, 0, null, null, list);
  }


  /**
   * IOException that also carries the URL it concerns, available through getUrl.
   */
  public static class WalledException extends IOException {
    String url;

    public WalledException(String detailMessage, String url) {
      super(detailMessage);
      this.url = url;
    }

    public String getUrl() {
      return url;
    }
  }
}
