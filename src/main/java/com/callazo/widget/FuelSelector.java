/*
 * Draws a pointer-shaped selector, built once as a path from two arcs, that stands upright at
 * selection 0 and is rotated by -30 or +30 degrees at selections 1 and 2. Each click moves the
 * selection to 1 or 2, asks the parent chain to refresh and pushes the new value to the subscriber
 * of the Observable. setBounds picks the scale that fits the path into the bounds, and draw
 * applies it.
 */
package com.callazo.widget;

import com.callazo.graphics.CColor;
import com.callazo.graphics.CPoint;
import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.Path;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class FuelSelector extends CView {
    private static final float WIDTH = 50.f;
    private static final float HEIGHT = 75.f;
    private static final float angle = 7.46667f;
    private static final float TOPRATIO = 0.35f;
    public static final int FILL_COLOR = CColor.argb(255, 224, 80, 80);

    private Path selectorPath;
    private int fillColor = FILL_COLOR;
    private int selected = 0;
    private float ratio;

    private ObservableEmitter<Integer> emitter;
    private Observable<Integer> observable;

    public FuelSelector(GraphicsFactory factory) {
        super(factory);

        selectorPath = factory.createPath();

        selectorPath.addArc(0.f, 0.f, (WIDTH / 2.f), -angle, 194.93333f);
        selectorPath.addArc(0.f, -HEIGHT, 8.75f, (180.f + angle), (180.f - 14.93333f));
        selectorPath.closePath();

        // Observable.create runs this lambda for each subscriber, so the field holds the emitter
        // of the latest subscription, and clicks made before any subscription emit nothing.
        observable = Observable.create(e -> {
            emitter = e;
        });

    }

    public int getSelected() {
        return selected;
    }

    @Override
    public float getPreferredHeight() {
        return factory.pointsToPixels(118.75f);
    }

    @Override
    public float getPreferredWidth() {
        return factory.pointsToPixels(3.2f * WIDTH);
    }

    @Override
    public void setBounds(CRect bounds) {
        super.setBounds(bounds);

        // Takes the smaller of the height and width ratios so the shape fits both ways; for bounds
        // of 320 by 118.75 the ratios are 1 and 2, giving 1.
        float ratioh = bounds.getHeight() / 118.75f;
        float ratiow = bounds.getWidth() / (WIDTH * 3.f + 10.f);
        if (ratioh < ratiow) {
            ratio = ratioh;
        } else {
            ratio = ratiow;
        }
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public Observable<Integer> getObservable() {
        return observable;
    }

    @Override
    public boolean onClick(CPoint position) {
        // From 0 or 2 the selection becomes 1, and from 1 it becomes 2, so the first click picks 1
        // and later clicks alternate.
        switch (selected) {
            case 1:
                selected = 2;
                break;
            default:
                selected = 1;
                break;
        }
        refresh();
        if (emitter != null && !emitter.isDisposed()) {
            emitter.onNext(selected);
        }
        return true;
    }

    @Override
    public void draw(GraphicsContext gc) {

        gc.saveState();

        // Places the origin at the horizontal centre and one scaled base radius above the bottom
        // edge, so the base arc rests on that edge; at ratio 2 that is 50 pixels up.
        gc.translateBy((bounds.getLeft() + bounds.getRight()) / 2.f, bounds.getBottom() - WIDTH / 2.f * ratio);
        gc.scaleBy(ratio, ratio);
        switch (selected) {
            case 1:
                gc.rotateBy(-30.f);
                break;
            case 2:
                gc.rotateBy(30.f);
                break;
            default:
                break;
        }

        gc.setFillColor(fillColor);
        gc.fillPath(selectorPath);

        gc.restoreState();
    }
}
