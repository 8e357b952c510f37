/*
 * An Android View that hosts a CView widget, forwarding drawing, sizing and touch input to it.
 * setcView links the two and installs the click and long-click listeners. onMeasure reads cView's
 * preferred size, while drawing and touch forwarding check cView for null first. Drawing caches
 * the CView's background in a bitmap that is rebuilt after a size change or any invalidate, with
 * the foreground drawn over it each frame. onTouchEvent records the last touch point, which the
 * click and long-click listeners then pass on to the CView.
 */
package com.callazo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.callazo.graphics.AndroidGraphicsFactory;
import com.callazo.graphics.AndroidRect;
import com.callazo.graphics.CPoint;
import com.callazo.graphics.CRect;
import com.callazo.graphics.CanvasWrapper;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.widget.CView;

public class CViewWrapper extends View implements ViewController {
    protected CView cView;
    protected CanvasWrapper canvasWrapper = new CanvasWrapper();
    protected Paint paint;
    /**
     * The last touch position, stored by onTouchEvent before super runs click detection, so the
     * listeners see where the finger was.
     */
    private CPoint touchPoint;
    /**
     * longPressing is set once per press by the long-click listener and cleared on lift or cancel,
     * when longPressPoint is reported back to the CView.
     */
    private boolean longPressing;
    Bitmap background;
    private CPoint longPressPoint;
    private int motionAction;


    public CViewWrapper(Context context) {
        super(context);
    }

    public CViewWrapper(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CViewWrapper(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CViewWrapper(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setcView(CView cView) {
        this.cView =  cView;
        cView.setParent(this);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff000000);
        // SRC mode copies the cached background's pixels, alpha included, over what is already on
        // the canvas instead of blending.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        setOnClickListener((view) -> {
            if (touchPoint != null) {
                cView.onClick(touchPoint);
            }
        });
        // The point is captured only on the first long click of a press; the CView's return value
        // decides whether the long click is consumed, and when it is not, Android still delivers a
        // click on lift.
        setOnLongClickListener(view -> {
            if (!longPressing) {
                longPressing = true;
                longPressPoint = touchPoint;
            }
            return cView.onLongPress(touchPoint, false);
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cView != null) {
            // The background is drawn only when no cached bitmap exists, into an offscreen buffer
            // the size of the CView's bounds.
            if (background == null) {
                final CRect gaugeBounds = cView.getBounds();
                CanvasWrapper gc = (CanvasWrapper) getFactory().getImageBuffer((int) gaugeBounds.getWidth(), (int) gaugeBounds.getHeight());
                cView.drawBackground(gc);
                background = gc.getAndroidBitmap();
            }
            canvasWrapper.setCanvas(canvas);
            canvas.drawBitmap(background, 0, 0, paint);
            cView.draw(canvasWrapper);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (cView != null) {
            // Bounds start at 0,0 in view coordinates; the cached background is dropped so the
            // next draw rebuilds it at the new size.
            cView.setBounds(new AndroidRect(0, 0, w, h));
        }
        background = null;
    }

    /**
     * AT_MOST caps the preferred size, EXACTLY keeps the parent's size, and any other mode uses
     * the preferred size rounded up; e.g. AT_MOST 300 with preferred 120.4 gives 121.
     */
    private int getDimension(int spec, float preferred) {
        int specSize = MeasureSpec.getSize(spec);
        int pref = (int) Math.ceil(preferred);
        switch (MeasureSpec.getMode(spec)) {
            case MeasureSpec.AT_MOST:
                specSize = Math.min(specSize, pref);
                break;
            case MeasureSpec.EXACTLY:
                break;
            default:
                specSize = pref;
                break;
        }
        return specSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDimension(widthMeasureSpec, cView.getPreferredWidth()),
                getDimension(heightMeasureSpec, cView.getPreferredHeight()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchPoint = new CPoint(event.getX(), event.getY());
        motionAction = event.getActionMasked();
        // On lift (or cancel) after a long press, the CView is told the press ended before it
        // receives the touch itself. A cancelled touch is no longer pressed.
        boolean ended = motionAction == MotionEvent.ACTION_UP || motionAction == MotionEvent.ACTION_CANCEL;
        if (ended && longPressing) {
            cView.onLongPress(longPressPoint, true);
            longPressing = false;
        }

        if (cView != null) {
            // The second argument is true while the finger is down and false on lift or cancel.
            cView.onTouch(touchPoint, !ended);
        }
        // super must run so the view's own click and long-click detection still fires the
        // listeners set in setcView.
        return super.onTouchEvent(event);
    }

    @Override
    public void invalidate() {
        // Every invalidate, including refresh, discards the cached background, so each repaint
        // requested through it also redraws the background.
        background = null;
        super.invalidate();
    }

    @Override
    public GraphicsFactory getFactory() {
        return AndroidGraphicsFactory.getFactory();
    }

    @Override
    public void refresh() {
        invalidate();
    }
}
