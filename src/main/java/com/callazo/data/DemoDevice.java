package com.callazo.data;

import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.BlueMaxEvent;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * DemoDevice. A demonstration device based on a demo data file.
 */

public class DemoDevice implements EmaxSource {
  public static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;   // time unit used
  public static final int INTERVAL = 500;   // 0.5 second sample interval
  public static final int INTERPOLATE = 12; // number of intermediate samples between elements
  private static final String DATA_FILE = "demodata.txt";
  public static final String DEMO_RUN_NUMBER = "DEMO_RUN_NUMBER";  // current run number
  /**
   * Shared across all instances and never reset. flightTime is also never reset on resubscription.
   */
  static long totalFlight;  // class variable so it stays same across runs
  private long flightTime;          // time within flight for timestamp
  ArrayList<EmaxData> dataList;           // list of data elements
  private Disposable disposable;
  private EmaxProfile profile;
  private ConfigData configData = new ConfigData(ConfigData.Type.DAU, ConfigData.Engine.IO550N, new int[]{19200,9600});
  private BlueMAXAppDelegate appDelegate;

  public DemoDevice(BlueMAXAppDelegate appDelegate) {
    this.appDelegate = appDelegate;
  }

  @Override
  public EmaxProfile getProfile() {
    return profile;
  }

  /**
   * Return the serial observable for this device
   *
   * @return an empty Observable of CharacteristicData
   */
  @Override
  public Observable<CharacteristicData> getSerialObservable() {
    // there is no serial input for this device
    return Observable.empty();
  }

  /**
   * Runs again on every subscription to getDataObservable. Each run reloads the list, replaces any
   * profile given to setProfile, and increments the stored run number.
   */
  Completable readData = Completable.create(emitter -> {
    dataList = new ArrayList<>();    // initialise data list
    InputStream stream = appDelegate.getRawStream(DATA_FILE);
    profile = new EmaxProfile(EmaxProfile.AircraftType.SR22TN_G3, "DEMO", "DEMO");

    // increment and save demo run number
    int runNumber = appDelegate.getDefaultDataStore().getInt(DEMO_RUN_NUMBER) + 1;
    appDelegate.getDefaultDataStore().putInt(DEMO_RUN_NUMBER, runNumber);
    // reader our demo data and turn it into a list
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    String line;
    while ((line = reader.readLine()) != null) {
      EmaxData emaxData = new EmaxData(this, profile, 1, 2, 3, 6, runNumber);
      emaxData.fromString(line);
      emaxData.setStatus(EmaxData.INFLIGHT);
      dataList.add(emaxData);
    }
    reader.close();
    // Completion starts the interval ticks. MONITORING_STARTED is posted only after the whole file
    // has been read.
    emitter.onComplete();
    appDelegate.postEvent(BlueMaxEvent.Action.MONITORING_STARTED);
  });

  /**
   * Read the demo data, then emit interpolated samples from it at regular intervals
   *
   * @return Observable of EmaxData
   */
  @Override
  public Observable<EmaxData> getDataObservable() {
    return readData.andThen(Observable.interval(INTERVAL, TIME_UNIT))
            .map(l -> {
              flightTime += INTERVAL;
              totalFlight += INTERVAL;
              int i = (int)(l % ((dataList.size() - 1) * INTERPOLATE));

              int j = i % INTERPOLATE;
              i = i / INTERPOLATE;
              EmaxData data = dataList.get(i).copy();
              data.setProfile(profile);
              // Milliseconds are truncated to whole seconds, so two ticks make one second.
              profile.setFlightTime(new FlightTime((int) TIME_UNIT.toSeconds(totalFlight),(int) TIME_UNIT.toSeconds(flightTime)));
              data.setFlightTime(profile.getFlightTime());
              data.interpolate(dataList.get(i + 1), (float) j / INTERPOLATE);
              return data;
            })
            .doOnSubscribe(disposable -> this.disposable = disposable)
            .subscribeOn(Schedulers.io());
  }

  /**
   * Return the name of this demo device
   *
   * @return descriptive or unique name
   */
  @Override
  public String getName() {
    return "DEMO";
  }

  /**
   * Return the address of the demo device
   *
   * @return unique name
   */
  @Override
  public String getAddress() {
    return "demo-device";
  }

  @Override
  public void setProfile(EmaxProfile emaxProfile) {
    CJLog.logMsg("Demo Profile set to %s", emaxProfile.getType().description);
    profile = emaxProfile;
  }

  @Override
  public ConfigData getConfigData() {
    return configData;
  }

  @Override
  public String getVersion() {
    return "9.9";
  }

  @Override
  public void setSerialFlags(int flags) {
  }

  @Override
  public int getSerialFlags() {
    return 0;
  }

  @Override
  public void stop() {
    if (disposable != null) {
      disposable.dispose();
    }
  }
}
