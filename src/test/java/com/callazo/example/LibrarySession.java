package com.callazo.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.callazo.androidutil.ServiceUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the library's tests: the example app with its host and stand-in web services, and the
 * service's answers as they arrive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public abstract class LibrarySession {
    protected final List<Intent> answers = new ArrayList<>();

    @BeforeClass
    public static void serve() throws IOException {
        if (ExampleHost.web == null) ExampleHost.serve();
    }

    @Before
    public void listen() {
        ExampleHost.service = null;
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter(ServiceUtil.SERVICE_RESULT));
    }

    /**
     * @return the last answer to the request, waiting up to 5 s for it, or null
     */
    protected Intent answer(int request) {
        for (int i = 0; i < 50; i++) {
            for (int j = answers.size() - 1; j >= 0; j--)
                if (answers.get(j).getIntExtra(ServiceUtil.SERVICE_REQUEST, 0) == request)
                    return answers.get(j);
            ExampleHost.idle(100);
        }
        return null;
    }
}
