/*
 * A rounded text button that tints itself while pressed and publishes click, long-press and
 * long-press-end events through a shared RxJava Observable. Touch state drives redraws, and the
 * gesture callbacks push events to whichever emitter the current subscription created.
 */
package com.callazo.widget;

import com.callazo.graphics.CColor;
import com.callazo.graphics.CPoint;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.TextStyle;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class CButton extends RoundedTextView {

    public enum Event { CLICK, LONGPRESS, ENDLONGPRESS }

    boolean touched;

    int downColor = CColor.argb(0x20,0x00,0x00,0x00);

    public CButton(TextStyle ts, String text, GraphicsFactory factory) {
        super(ts, text, factory);
        setBackgroundColor(CColor.argb(0xff, 0xe0, 0xe0, 0xff));
        setPadding(getPadding() * 2);
    }

    @Override
    public void draw(GraphicsContext gc) {
        super.draw(gc);
        // The tint is painted over the finished button, darkening it while touched.
        if (touched) {
            gc.setFillColor(downColor);
            gc.fillPath(roundedRect);
        }

    }

    @Override
    protected float getTextRectWidth() {
        // Before layout, the width is estimated from at most 8 characters at half the font size
        // each. For example, 6 characters at size 20 give 60 plus padding.
        if (bounds != null)
            return bounds.getWidth() - padding * 2;
        else
            return (float)Math.ceil(Math.min(getText().length(), 8) * getTextStyle().getSize()/2) + padding * 2;
    }

    @Override
    public void onTouch(CPoint position, boolean down) {
        // Redraws only when the pressed state actually changes.
        if (down != touched) {
            touched = down;
            refresh();
        }
    }

    private ObservableEmitter<Event> emitter;
    /**
     * The emitter is captured when the first subscriber arrives. share() lets all subscribers use
     * that one emitter. Events sent while nobody is subscribed are dropped.
     */
    Observable<Event> observable = Observable.<Event>create(e -> { emitter = e; }).share();
    public Observable<Event>  getObservable() { return observable; }

    @Override
    public boolean onLongPress(CPoint position, boolean ended) {
        if (emitter != null && !emitter.isDisposed())
            emitter.onNext(ended? Event.ENDLONGPRESS : Event.LONGPRESS);
        return true;
    }

    @Override
    public boolean onClick(CPoint position) {
        if (emitter != null && !emitter.isDisposed())
            emitter.onNext(Event.CLICK);                        return true;
    }
}
