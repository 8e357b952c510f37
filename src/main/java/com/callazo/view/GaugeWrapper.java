/*
 * A CViewWrapper whose hosted widget is a Gauges instance, created in every constructor through
 * init. startGauges subscribes the gauges to the service delegate's data observable and makes them
 * the delegate's message sink. stopGauges calls stop on the gauges. Because init runs in each
 * constructor, the gauges are in place before the view is first measured or drawn.
 */
package com.callazo.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.callazo.backend.AndroidBmService;
import com.callazo.graphics.AndroidGraphicsFactory;
import com.callazo.widget.Gauges;

public class GaugeWrapper  extends CViewWrapper {
    private Gauges gauges;

    public GaugeWrapper(Context context) {
        super(context);
        init();
    }

    public GaugeWrapper(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GaugeWrapper(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GaugeWrapper(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        gauges = new Gauges(AndroidGraphicsFactory.getFactory());
        // setcView links the gauges to this view and installs the paint and touch listeners that
        // drawing and clicks rely on.
        setcView(gauges);
    }

    public void startGauges(AndroidBmService service) {
        gauges.start(service.getDelegate().getDataObservable());
        service.getDelegate().setMessageSink(gauges);
    }

    public void stopGauges() {
        gauges.stop();
    }
}
