/*
 * Lays out at most two children side by side or stacked, giving the first child ratio of the width
 * or height and the second the rest, and optionally draws a line at the split. doLayout resolves
 * AUTOMATIC to the longer axis and stores boundary and currentDir, which drawBackground then
 * reads, so layout must run before drawing for the line to match.
 */
package com.callazo.widget;

import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;

public class SplitContainer extends CViewContainer
{

    private Direction currentDir;
    private float dividerWidth = 1;
    private float boundary;
    private Direction direction;
    private float ratio;
    private boolean showDivider;
    private int dividerColor;

    public SplitContainer(float ratio, Direction direction, boolean showDivider, GraphicsFactory factory)
    {
        super(factory);
        this.ratio = ratio;
        this.direction = direction;
        this.showDivider = showDivider;
        dividerColor = -1;
    }

    public float getRatio()
    {
        return ratio;
    }

    public void setRatio(float ratio)
    {
        this.ratio = ratio;
    }

    public Direction getDirection()
    {
        return direction;
    }

    @Override
    public void doLayout()
    {
    	// Direction changes from setDirection only apply here, on the next layout.
    	currentDir = direction;
            
    	if (direction == Direction.AUTOMATIC)
    	{
            if (bounds.getWidth() > bounds.getHeight())
                currentDir = Direction.HORIZONTAL;
            else
                currentDir = Direction.VERTICAL;
    	}
		
    	switch (subViews.size())
        {
            case 0:
                break;
            case 1:
            	subViews.get(0).setBounds(getBounds());
            	// A zero boundary also tells drawBackground to skip the divider.
            	boundary = 0;
                break;
            case 2:
                if (currentDir == Direction.VERTICAL)
                {
                    // boundary is an offset from the top or left edge. Example: height 200 and
                    // ratio 0.25 give 50, so the first child keeps the top 50 by insetting its
                    // bottom by 150 and the second starts 50 down.
                    boundary = bounds.getHeight() * ratio;
                    subViews.get(0).setBounds(bounds.inset(0, 0, 0, bounds.getHeight() - boundary));
                    subViews.get(1).setBounds(bounds.inset(0, boundary, 0, 0));
                }   
                else
                {
                    boundary = bounds.getWidth() * ratio;
                    subViews.get(0).setBounds(bounds.inset(0, 0, bounds.getWidth() - boundary, 0));
                    subViews.get(1).setBounds(bounds.inset(boundary, 0, 0, 0));             
                }
                break;
            default:
                // Three or more children cannot be placed and make layout fail.
                throw new IllegalArgumentException("Too many children of " + getClass().getSimpleName());
        }
    }

    @Override
    public void drawBackground(GraphicsContext gc)
    {
        super.drawBackground(gc);
        if (showDivider && boundary != 0)
        {
            gc.setLineWidth(dividerWidth);
            gc.setStrokeColor(dividerColor);
            // Coordinates add boundary to the container's top or left since it is relative.
            if (currentDir == Direction.VERTICAL)
            {
                gc.drawLine(bounds.getLeft(), bounds.getTop() + boundary, bounds.getRight(), bounds.getTop() + boundary);
            }
            else
            {
                gc.drawLine(bounds.getLeft() + boundary, bounds.getTop(), bounds.getLeft() + boundary, bounds.getBottom());
            }
        }
    }

    public void setDirection(Direction direction)
    {
        this.direction = direction;
    }

    public float getDividerWidth()
    {
        return dividerWidth;
    }

    public void setDividerWidth(float dividerWidth)
    {
        this.dividerWidth = dividerWidth;
    }
}
