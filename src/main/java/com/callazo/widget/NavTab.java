/*
 * Draws a tab label inside padding insets with a tab-shaped outline whose color shows the selected
 * state. setBounds derives textBounds from the padding values at that moment, so padding set later
 * only takes effect on the next setBounds. Preferred sizes come from the text style's size, so a
 * TextStyle must be set before they are asked for or before drawing.
 */
package com.callazo.widget;

import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.TextStyle;

public class NavTab extends CView
{
    private float borderWidth = 4;
    private float cornerRadius = 4;
    private String text = "";
    private float paddingLeft = 5;
    private float paddingRight = 5;
    private float paddingTop = 5;
    private float paddingBottom = 5;
    private TextStyle textStyle;
    private CRect textBounds;
    private boolean selected;
    private int selectedColor;
    private int unselectedColor;

    public NavTab(GraphicsFactory graphicsFactory)
    {
        super(graphicsFactory);
    }

    public float getBorderWidth()
    {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth)
    {
        this.borderWidth = borderWidth;
    }

    public float getPaddingLeft()
    {
        return paddingLeft;
    }

    public void setPaddingLeft(float paddingLeft)
    {
        this.paddingLeft = paddingLeft;
    }

    public float getPaddingRight()
    {
        return paddingRight;
    }

    public void setPaddingRight(float paddingRight)
    {
        this.paddingRight = paddingRight;
    }

    public float getPaddingTop()
    {
        return paddingTop;
    }

    public void setPaddingTop(float paddingTop)
    {
        this.paddingTop = paddingTop;
    }

    public float getPaddingBottom()
    {
        return paddingBottom;
    }

    public void setPaddingBottom(float paddingBottom)
    {
        this.paddingBottom = paddingBottom;
    }

    public TextStyle getTextStyle()
    {
        return textStyle;
    }

    public void setTextStyle(TextStyle textStyle)
    {
        this.textStyle = textStyle;
    }

    public int getSelectedColor()
    {
        return selectedColor;
    }

    public void setSelectedColor(int selectedColor)
    {
        this.selectedColor = selectedColor;
    }

    public int getUnselectedColor()
    {
        return unselectedColor;
    }

    public void setUnselectedColor(int unselectedColor)
    {
        this.unselectedColor = unselectedColor;
    }

    @Override
    public void setBounds(CRect bounds)
    {
        super.setBounds(bounds);
        textBounds = bounds.inset(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void draw(GraphicsContext gc)
    {
        super.draw(gc);

        gc.saveState();

        // Label text uses selectedColor whether or not the tab is selected; only the outline color
        // depends on selected.
        gc.drawText(text, textBounds, textStyle, selectedColor);

        // Tab outline: two slanted sides and the top edge
        gc.setStrokeColor(selected ? selectedColor : unselectedColor);
        gc.setLineWidth(borderWidth);
        // Each side runs from a bottom corner up to a top point inset by half that side's padding;
        // with paddingLeft 5 the left top point is 2.5 in from the left edge.
        gc.drawLine(bounds.getLeft(), bounds.getBottom(), bounds.getLeft() + paddingLeft / 2, bounds.getTop());
        gc.drawLine(bounds.getRight(), bounds.getBottom(), bounds.getRight() - paddingRight / 2, bounds.getTop());
        gc.drawLine(bounds.getLeft() + paddingLeft / 2, bounds.getTop(), bounds.getRight() - paddingRight / 2, bounds.getTop());

        // Drawn again after the outline so the text lies over any line that crosses it.
        gc.drawText(text, textBounds, textStyle, selectedColor);

        gc.restoreState();
    }

    @Override
    public float getPreferredHeight()
    {
        return textStyle.getSize() + paddingBottom + paddingTop;
    }

    @Override
    public float getPreferredWidth()
    {
        // Integer division counts one text-size unit per two characters: "Home" with size 20 gives
        // (4/2)*20 + 5 + 5 = 50, and a five-letter text also gives 2 units.
        return (text.length()/2) * textStyle.getSize() + paddingLeft + paddingRight;
    }

    public void setText(String text)
    {
        // Changing the text does not touch textBounds; it changes the preferred width for the next
        // layout.
        this.text = text;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public float getCornerRadius()
    {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius)
    {
        this.cornerRadius = cornerRadius;
    }
}
