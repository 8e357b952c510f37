/*
 * Keeps child views in an ordered list and paints their backgrounds, then their content, in list
 * order. Clicks, touches and long presses go to the last-added visible child whose bounds contain
 * the point. Adding or removing a child also sets or clears its parent link, so the child's
 * invalidate and refresh requests reach this container. Each setBounds call runs the subclass's
 * doLayout, which positions the children.
 */
package com.callazo.widget;

import com.callazo.graphics.CPoint;
import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.view.ViewController;

import java.util.ArrayList;

public abstract class CViewContainer extends CView implements ViewController {
    private static final int PADDING = 6;

    public enum Alignment {LEFT, CENTER, RIGHT, FILL}

    public enum VAlignment {TOP, MIDDLE, BOTTOM, FILL}

    public enum Direction {HORIZONTAL, VERTICAL, AUTOMATIC}

    protected ArrayList<CView> subViews = new ArrayList<>();
    protected int padding;

    /**
     * Child that received the last touch-down; it is sent an up event if the pointer moves to
     * another child or off all children, and it is cleared on up.
     */
    private CView touchView;

    public CViewContainer(GraphicsFactory factory) {
        super(factory);
    }

    public void setPadding(int padding) {
        this.padding = getFactory().pointsToPixels(padding);
    }

    @Override
    public void drawBackground(GraphicsContext gc) {
        super.drawBackground(gc);
        for (CView v : subViews) {
            if (v.visible)
                v.drawBackground(gc);
        }
    }

    @Override
    public void draw(GraphicsContext gc) {
        super.draw(gc);
        for (CView v : subViews) {
            if (v.visible)
                v.draw(gc);
        }
    }

    public void addViews(CView... cViews) {
        for (CView v : cViews) {
            addView(v);
        }
    }

    public CView getViewContaining(CPoint position) {
        // Scans from the end so the child painted last, on top, wins where children overlap: with
        // three children i takes 2, 1 and 0, then the test on 0 ends the loop and null is
        // returned.
        for (int i = subViews.size(); i-- != 0; ) {
            CView v = subViews.get(i);
            if (v.isVisible() && v.getBounds().contains(position)) {
                return v;
            }
        }
        return null;
    }

    @Override
    public boolean onClick(CPoint position) {
        CView v = getViewContaining(position);
        return v != null && v.onClick(position);
    }

    @Override
    public void onTouch(CPoint position, boolean down) {
        CView v = getViewContaining(position);
        if (touchView != null && touchView != v) {
            touchView.onTouch(position, false);
        }
        if (down) {
            touchView = v;
        } else {
            touchView = null;
        }
        if (v != null) {
            v.onTouch(position, down);
        }
    }

    @Override
    public boolean onLongPress(CPoint position, boolean ended) {
        CView v = getViewContaining(position);
        if (v != null) {
            if (v.onLongPress(position, ended)) return true;
            // If the child does not consume the long press, its release is treated as a click.
            if (ended) {
                return v.onClick(position);
            }
        }
        return false;
    }

    public void addView(CView subView) {
        subView.setParent(this);
        subViews.add(subView);
    }

    @Override
    public void setParent(ViewController parent) {
        super.setParent(parent);
        // Set default padding value whenever assigned a parent
        setPadding(PADDING);
    }

    public void removeView(CView subView) {
        subView.setParent(null);
        subViews.remove(subView);
    }

    public void removeAllViews() {
        for (CView v : subViews)
            v.setParent(null);
        subViews.clear();
    }

    @Override
    public void setBounds(CRect bounds) {
        super.setBounds(bounds);
        doLayout();
    }

    public ArrayList<CView> getSubviews() {
        return subViews;
    }

    public abstract void doLayout();

}
