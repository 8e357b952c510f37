package com.callazo.example;

import android.content.Intent;

import com.callazo.androidutil.ServiceUtil;
import com.callazo.appframework.CJApp;
import com.callazo.content.FileResource;

import java.io.IOException;

/**
 * The example's background service: the built-in requests, the licence answers from the app's
 * licence manager, and DOWNLOAD (string: the file's path, string2: the site) caching a file.
 */
public class ExampleService extends ServiceUtil {
    @Override
    public void onCreate() {
        super.onCreate();
        useManager = CJApp.getLicensor();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getIntExtra(SERVICE_REQUEST, 0) == DOWNLOAD) {
            FileResource resource = new FileResource(intent.getStringExtra(SERVICE_STRING));
            resource.setBaseUrl(intent.getStringExtra(SERVICE_STRING2));
            try {
                resource.cacheFile();
                sendResult(DONE, resource.getFile().getPath());
            } catch (IOException e) {
                sendResult(ERROR, e.toString());
            }
        }
        super.onHandleIntent(intent);
    }
}
