/*
 * Collects fixed form fields when constructed, then turns them, the given files and an optional
 * message into one form post to a crash-report endpoint. The form is built when upload is called,
 * but nothing is sent until the returned Observable is subscribed. At that point the current
 * application log is added and the form is posted, and progress percentages are emitted as they
 * arrive. Fields passed to addParam join the shared list that each later upload starts its form
 * from.
 */
package com.callazo.comms;

import com.callazo.data.Progress;
import com.callazo.logging.CJLog;
import com.callazo.utility.FormData;
import com.callazo.utility.Hash;
import com.callazo.utility.HttpConnector;
import com.callazo.utility.Parameter;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class Uploader {
  /**
   * The endpoint can be replaced through the "bluemax.upload.url" system property; otherwise the
   * built-in default is used.
   */
  protected static final String CRASHLOGGER = System.getProperty("bluemax.upload.url", "https://www.crash-reports.example/report/crashreport.php");
  private static final String ACRAKey = "YOUR_ACRA_KEY";

  private ArrayList<Parameter> deviceInfo = new ArrayList<>();

  public Uploader(String app, String version) {
    deviceInfo.add(new Parameter("PACKAGE_NAME", app));
    deviceInfo.add(new Parameter("APP_VERSION_CODE", version));
    String now = Long.toHexString(System.currentTimeMillis());
    // The stamp is taken once per Uploader, so every upload from the same instance sends the same
    // stamp and SHA-256 digest of stamp plus key.
    deviceInfo.add(new Parameter("CUSTOM_DATA", "stamp="+now+"\nkey="+ Hash.sha256(now+ACRAKey)));
    deviceInfo.add(new Parameter("STACK_TRACE", "File upload"));
  }

  public void addParam(Parameter param) {
    deviceInfo.add(param);
  }

  public Observable<Progress> upload(final String msg, final Collection<? extends File> files) {
    // build message
    final FormData parameters = new FormData(deviceInfo);
    for (File file : files) {
      parameters.add(file.getName(), file);
    }
    if (msg != null) {
      parameters.add(new Parameter("MESSAGE",  msg));
    }

    Observable<Progress> observable = Observable.create(e -> {
      // The log is read at subscription time, not when upload was called.
      String log = CJLog.getLog();
      if (log != null) {
        parameters.add(new Parameter("APPLICATION_LOG", log));
      }
      CJLog.logMsg("trying upload");
      HttpConnector connector = new HttpConnector();
      connector.setUrl(Uploader.CRASHLOGGER);
      connector.setListener(percent -> e.onNext(new Progress("Uploading", percent, false)));
      // Exceptions from postRequest escape the create lambda and reach subscribers as onError,
      // skipping disconnect and onComplete.
      connector.postRequest(parameters);
      connector.disconnect();
      CJLog.logMsg("Upload complete");
      e.onComplete();
    });

    // Runs the blocking post on the IO scheduler instead of the subscriber's thread.
    return observable.subscribeOn(Schedulers.io());
  }


}
