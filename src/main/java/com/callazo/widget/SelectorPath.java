package com.callazo.widget;

import com.callazo.graphics.CColor;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.Path;

/**
 * A path used for selecting nearby buttons.
 */
public class SelectorPath {
    private final Path path;
    private static final float    SELHEIGHT = 1.5f;               // height of the top arc centre as a multiple of width
    private static final float    TOPRATIO  = 0.35f;              // width of top of selector
    private static final float    angle     = 7.46667f;           // arc angle offset in degrees
    public static final int FILL_COLOR = CColor.argb(0xFF,0xE0,0x80,0x80);

    /**
     * Example: width 40 gives a lower arc of radius 20 at the origin and an upper arc of radius 7
     * centred at y = -60.
     */
    public SelectorPath(float width, GraphicsFactory factory)
    {
        path = factory.createPath();
        // The sweeps derive from angle: 194.93333 = 180 + 2 * 7.46667, 187.46667 = 180 + 7.46667,
        // and 165.06667 = 180 - 2 * 7.46667. They must be changed together.
        path.addArc(0.0f, 0.0f, width / 2.0f, -angle, 194.93333f);
        path.addArc(0.0f, -width * SELHEIGHT, width / 2.0f * TOPRATIO, 187.46667f, 165.06667f);
        path.closePath();
    }

    public Path getPath()
    {
        return path;
    }

}
