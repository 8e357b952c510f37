/*
 * Base view that stores bounds, visibility, a background colour and a link to its parent
 * controller; its drawing and input hooks do nothing or return false, so subclasses override only
 * what they need. invalidate and refresh are passed up the parent chain, so a view with no parent
 * drops them.
 */
package com.callazo.widget;

import com.callazo.graphics.CPoint;
import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.view.ViewController;

public class CView implements ViewController {
    static final int PADDING = 5;

    protected CRect bounds;
    protected boolean visible = true;
    protected GraphicsFactory factory;
    private int backgroundColor = 0;
    private ViewController parent;

    public CView(GraphicsFactory factory) {
        this.factory = factory;
    }

    public CRect getBounds() {
        return bounds;
    }

    public void setBounds(CRect bounds) {
        this.bounds = bounds;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Fills the bounds with the background colour only when the view is visible and setBounds has
     * supplied a rectangle; otherwise nothing is painted.
     */
    public void drawBackground(GraphicsContext gc) {
        if (visible && bounds != null) {
            gc.setFillColor(getBackgroundColor());
            gc.fillRect(bounds);
        }
    }

    public void draw(GraphicsContext gc) {
    }

    public float getPreferredWidth() {
        return 0.f;
    }

    public float getPreferredHeight() {
        return 0.f;
    }

    public float getAspectRatio() {
        return 0.f;
    }

    public void onDestroy() {

    }

    /**
     * Returning false marks the click as unhandled, so a container's onClick returns false and its
     * onLongPress falls back to onClick when the press ends.
     */
    public boolean onClick(CPoint position) {
        return false;
    }

    public boolean onLongPress(CPoint position, boolean ended) {
        return false;
    }

    public void onTouch(CPoint position, boolean down) {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public ViewController getParent() {
        return parent;
    }

    @Override
    public void invalidate() {
        // Ask the parent to invalidate its display.
        if (parent != null) {
            parent.invalidate();
        }
    }

    @Override
    public GraphicsFactory getFactory() {
        return factory;
    }

    /**
     * Forwards up the parent chain like invalidate; with no parent the call has no effect.
     */
    @Override
    public void refresh() {
        if (parent != null) {
            parent.refresh();
        }
    }

    public void setParent(ViewController parent) {
        this.parent = parent;
    }
}
