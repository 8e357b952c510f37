package com.callazo.view;

import com.callazo.graphics.GraphicsFactory;

/**
 * Lets widgets ask the owning view to redraw when a change occurs.
 */
public interface ViewController {
    /**
     * Instruct the parent view to redraw.
     */
    public void invalidate();
    /**
     * Instruct the parent view to do a redraw.
     */
    public void refresh();

    /**
     * Gets the graphics factory.
     * @return the graphics factory
     */
    GraphicsFactory getFactory();
}
