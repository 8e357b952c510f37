/*
 * Base fragment that keeps the AndroidBmService handed in through onServiceBound for subclasses to
 * read.
 */
package com.callazo.bluemax.app.view;

import android.support.v4.app.Fragment;

import com.callazo.backend.AndroidBmService;

public class BmFragment extends Fragment {

    protected AndroidBmService service;

    public void onServiceBound(AndroidBmService service) {
        this.service = service;
    }

    public AndroidBmService getService() {
        return service;
    }

}
