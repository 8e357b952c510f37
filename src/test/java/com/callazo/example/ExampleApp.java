package com.callazo.example;

import com.callazo.appframework.CJApp;

/**
 * The library example's app (not a test; see LibraryExample): an app on CJApp with its service
 * and licence manager. It is a debug build, so it logs and sends its log to the remote log.
 */
public class ExampleApp extends CJApp {
    @Override
    public boolean isDebug() {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createService(ExampleService.class);
        setLicensor(new ExampleLicensor(this));
    }
}
