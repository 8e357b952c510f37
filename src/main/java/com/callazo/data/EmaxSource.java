/*
 * Declares an engine-data source: its profile, config, name, address, version and serial flags, a
 * stop call, and RxJava streams of EmaxData and CharacteristicData.
 */
package com.callazo.data;

import io.reactivex.Observable;

public interface EmaxSource {
    public EmaxProfile getProfile();
    public void setProfile(EmaxProfile profile);
    ConfigData getConfigData();
    Observable<CharacteristicData> getSerialObservable();
    void stop();
    String getName();
    String getAddress();
    Observable<EmaxData> getDataObservable();
    void setSerialFlags(int flags);
    int getSerialFlags();
    String getVersion();
}
