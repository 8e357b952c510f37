/*
 * Gauge page. It starts the gauge view as soon as both its view binding and the service are
 * present, whichever of onCreateView, onStart and onServiceBound comes last; the started flag
 * stops a second start. onStop clears the delegate's message sink, stops the gauges and resets the
 * flag, so the next onStart or bind starts them again.
 */
package com.callazo.bluemax.app.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callazo.backend.AndroidBmService;
import com.callazo.bluemax.app.R;
import com.callazo.bluemax.app.databinding.ActivityMainBinding;
import com.callazo.bluemax.app.view.BmFragment;

public class GaugesFragment extends BmFragment {
    private ActivityMainBinding binding;
    private boolean started;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // binding is null until this point, so earlier startGauges calls do nothing.
        binding = DataBindingUtil.inflate(inflater, R.layout.activity_main, container, false);
        startGauges();
        return binding.getRoot();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure gauges don't start animating when another tab is viewed.
        setUserVisibleHint(false);
    }

    @Override
    public void onStop() {
        // BlueMAXActivity.onResumeFragments sets the hint back to true for the current page after
        // a restart.
        setUserVisibleHint(false);
        if (service != null)
            service.getDelegate().setMessageSink(null);
        if (started) {
            binding.gaugeView.stopGauges();
            started = false;
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        startGauges();
    }

    @Override
    public void onServiceBound(AndroidBmService service) {
        super.onServiceBound(service);
        startGauges();
    }


    private void startGauges() {
        // Needs the service, the binding and a stopped state, so repeated calls from the three
        // entry points start the gauges only once.
        if (!started && service != null && binding != null) {
            started = true;
            binding.gaugeView.startGauges(service);
        }
    }
}
