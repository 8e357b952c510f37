package com.callazo.widget;

import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;

/**
 * Lays subviews out in a single row or column. A view with a zero preferred size along that axis
 * gets an equal share of the space the sized views leave over.
 */
public class LinearContainer extends CViewContainer
{
    private Alignment alignment = Alignment.CENTER;
    private VAlignment vertAlignment = VAlignment.MIDDLE;
    private float dividerWidth = 1;
    private Direction direction;
    private Direction computedDirection;
    private boolean showDividers;
    private float[] divPos;
    private int dividerColor;

    public LinearContainer(Direction direction, GraphicsFactory factory, boolean showDividers)
    {
        super(factory);
        this.direction = direction;
        this.computedDirection = direction;
        this.showDividers = showDividers;
        dividerColor = -1;
    }

    public LinearContainer(Direction direction, GraphicsFactory factory)
    {
        this(direction, factory, false);
    }

    @Override
    public void doLayout()
    {
        // This array is rebuilt on every layout so it always has one entry per subview.
        // drawBackground indexes it by subview count, so layout must run again after subviews
        // change and before the next draw.
        divPos = new float[subViews.size()];
        if (subViews.size() == 0)
            return;

        final float width  = bounds.getWidth();
        final float height = bounds.getHeight();

        // A square container counts as vertical. computedDirection keeps the result until the next
        // layout or setDirection.
        if (direction == Direction.AUTOMATIC)
            computedDirection = width > height ? Direction.HORIZONTAL : Direction.VERTICAL;

        int cnt = 0;
        int i = 0;
        if (computedDirection == Direction.VERTICAL)
        {
            //  First, sum each view's explicit height and count the ones with implicit heights
            float used = 0;
            for (CView view : subViews)
            	if (view.getPreferredHeight() == 0)
            		cnt++;
            	else
            		used += view.getPreferredHeight();

            // Evenly divide the unused vertical space among the views with implicit heights,
            // and position each view according to its explicit or implicit height.
            float gap = 0;
            float y = 0;
            // This is the leftover space after explicit heights. It goes negative when the
            // explicit heights exceed the container.
            float div = height - used;
            // When every height is explicit, the leftover space is used for alignment. For FILL it
            // becomes gaps, and each view is shifted by half a gap, after half a gap at the top, so
            // the gaps at the top and bottom match those between. Example: height 100, used 70, two
            // views gives gap = 30 / 3 = 10.
            if (cnt == 0)
            {
                switch (vertAlignment)
                {
                    case TOP:
                        break;
                    case MIDDLE:
                        y += div / 2;
                        break;
                    case BOTTOM:
                        y += div;
                        break;
                    case FILL:
                        gap = div / (subViews.size() + 1);
                        y += gap / 2;
                        break;
                }
                div = 0;
            }
            else
                div /= cnt;
            // Example: height 100, one view of 40 and two implicit views. Each implicit view gets
            // (100 - 40) / 2 = 30.
            for (CView view : subViews)
            {
                float h1 = view.getPreferredHeight();
                if (h1 == 0)
                    h1 = div; // use implicit height
                float w1 = view.getPreferredWidth();
                // A zero or oversized preferred width becomes the full container width.
                if (w1 == 0 || w1 > width)
                    w1 = width;  // implicit width
                float l = width - w1;   // Left inset is rest of width after w1
                if (l < 0) l = 0;       // ignore if we're too small
                float r = 0;            // right
                // Horizontal alignment applies only across the column. LEFT and RIGHT put all the
                // slack on the opposite side, and CENTER splits it.
                switch (alignment)
                {
                    case LEFT:
                        r = l;
                        l = 0;
                        break;
                    case CENTER:
                        l /= 2;
                        r = l;
                        break;
                    case RIGHT:
                        break;
                    case FILL:
                        l = r = 0;
                        break;
                }
                // The top and bottom insets add up to height - h1, so the view keeps height h1.
                view.setBounds(bounds.inset(l, y + gap / 2, r, height - y - h1 - gap / 2));
                // This records each view's top edge in absolute coordinates. Entry 0 is never
                // drawn as a divider.
                divPos[i++] = bounds.getTop() + y;
                y += h1 + gap;
            }
        }
        else
        {
            // Horizontal
            //  First, sum each view's explicit width, and count the ones with no explicit width
            float used = 0;
            float x = 0;
            for (CView view : subViews)
            	if (view.getPreferredWidth() == 0)
            		cnt++;
            	else
            		used += view.getPreferredWidth();

            // Evenly divide the unused horizontal space among the views with implicit widths,
            // and position each view according to its explicit or implicit width.
            float div = (width - used);
            // When every width is explicit, no view takes div. Setting cnt here only keeps the
            // division finite.
            if (cnt == 0) // all explicit - divide up remainder between all and position by declared width and alignment mode
                cnt = subViews.size();
            div /= cnt;
            for (CView view : subViews)
            {
                float h1 = view.getPreferredHeight();
                if (h1 == 0 || h1 > height)
                    h1 = height;  // implicit height
                float w1 = view.getPreferredWidth();
                if (w1 == 0)
                    w1 = div; // use implicit width
                // A negative leftover gives implicit views zero width rather than a negative
                // width.
                if (w1 < 0) w1 = 0;       // ignore if we're too small
                float t = height - h1;            // Top inset is rest of height after h1
                if (t < 0) t = 0;       // ignore if we're too small
                float b = 0;            // bottom
                // In a row, vertAlignment positions each view across the row's height.
                switch (vertAlignment)
                {
                    case TOP:
                        b = t;
                        t = 0;
                        break;
                    case MIDDLE:
                        t /= 2;
                        b = t;
                        break;
                    case BOTTOM:
                        break;
                    case FILL:
                        b = t = 0;
                        break;
                }
                view.setBounds(bounds.inset(x, t, width - x - w1, b));
                // This records each view's left edge in absolute coordinates.
                divPos[i++] = bounds.getLeft() + x;
                x += w1;
            }
        }
    }

    /**
     * This follows the configured direction, not the computed one, so AUTOMATIC reports 0. In a
     * row, one flexible child makes the whole width 0.
     */
    @Override
    public float getPreferredWidth()
    {
        // Width is maximum width of subviews
        float result = 0;
        switch (direction)
        {
            case VERTICAL:
                float width = 0;
                for (CView c : subViews)
                {
                    if (c.getPreferredWidth() > width)
                        width = c.getPreferredWidth();
                }
                result = width;          
                break;
            case HORIZONTAL:
                float total = 0;
                for (CView c : subViews)
                {
                    if (c.getPreferredWidth() != 0)
                        total += c.getPreferredWidth();
                    else
                        return result;
                }
                result = total;
                break;
        }
        return result;
    }

    /**
     * This mirrors getPreferredWidth. In a column, any child with zero height makes the total 0,
     * and AUTOMATIC reports 0.
     */
    @Override
    public float getPreferredHeight()
    {
        // Direction matters here
        float result = 0;
        switch (direction)
        {
            case VERTICAL:
                float total = 0;
                for (CView c : subViews)
                {
                    if (c.getPreferredHeight() != 0)
                        total += c.getPreferredHeight();
                    else
                        return result;
                }
                result = total;
                break;
            case HORIZONTAL:
                float width = 0;
                for (CView c : subViews)
                {
                    if (c.getPreferredHeight() > width)
                        width = c.getPreferredHeight();
                }
                result = width;
                break;
        }
        return result;
    }

    public Direction getComputedDirection()
    {
        return computedDirection;
    }

    @Override
    public void drawBackground(GraphicsContext gc)
    {
        super.drawBackground(gc);

        // This uses divPos and computedDirection from the last layout.
        if (showDividers && subViews.size() != 0)
        {
            gc.setLineWidth(dividerWidth);
            gc.setStrokeColor(dividerColor);
            // Starting at 1 draws a line only between views, never before the first one.
            for (int i = 1; i != subViews.size(); i++)
            {
                if (computedDirection == Direction.VERTICAL)
                    gc.drawLine(bounds.getLeft(), divPos[i], bounds.getRight(), divPos[i]);
                else
                    gc.drawLine(divPos[i], bounds.getTop(), divPos[i], bounds.getBottom());
            }
        }
    }

    public Direction getDirection()
    {
        return direction;
    }

    /**
     * Until the next layout, getComputedDirection returns this value unchanged, including
     * AUTOMATIC.
     */
    public void setDirection(Direction direction)
    {
        this.direction = direction;
        this.computedDirection = direction;
    }

    public boolean isShowDividers()
    {
        return showDividers;
    }

    public void setShowDividers(boolean showDividers)
    {
        this.showDividers = showDividers;
    }

    public float getDividerWidth()
    {
        return dividerWidth;
    }

    public void setDividerWidth(float dividerWidth)
    {
        this.dividerWidth = dividerWidth;
    }

    public Alignment getAlignment()
    {
        return alignment;
    }

    public void setAlignment(Alignment alignment)
    {
        this.alignment = alignment;
    }

    public VAlignment getVertAlignment()
    {
        return vertAlignment;
    }

    public void setVertAlignment(VAlignment vertAlignment)
    {
        this.vertAlignment = vertAlignment;
    }

    public int getDividerColor()
    {
        return dividerColor;
    }

    public void setDividerColor(int dividerColor)
    {
        this.dividerColor = dividerColor;
    }
}
