/*
 * Places subviews row by row into a fixed number of columns, filling each row left to right.
 * getPreferredWidth() measures the widest row and also stores each row's tallest preferred height,
 * which doLayout() uses for row heights; doLayout() calls it when those stored heights are missing
 * or their count differs from the current row count. Columns share the width equally, and rows
 * with no preferred height get an equal share of the height.
 */
package com.callazo.widget;

import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsFactory;

import java.util.ArrayList;

public class GridContainer extends CViewContainer {

    private final int columns;
    private ArrayList<Float> rowHeights;

    public GridContainer(int columns, GraphicsFactory graphicsFactory) {
        super(graphicsFactory);
        this.columns = columns;
    }

    private CView getViewAt(int col, int row) {
        // Row-major index: with 3 columns, column 1 of row 2 is subview 7; positions past the last
        // subview give null.
        int i = col + columns * row;
        return i < subViews.size() ? subViews.get(i) : null;
    }

    @Override
    public float getPreferredWidth() {
        rowHeights = new ArrayList<>();
        int cells = subViews.size();
        // Rounds up: 7 cells in 3 columns gives (7 + 2) / 3 = 3 rows.
        int rows = (cells + columns - 1) / columns;
        float width = 0;
        for (int i = 0; i != rows; i++) {
            float rheight = 0;
            float rwidth = 0;
            for (int j = 0; j != columns; j++) {
                CView v = getViewAt(j, i);
                if (v != null) {
                    rwidth += v.getPreferredWidth();
                    if (v.getPreferredHeight() > rheight) {
                        rheight = v.getPreferredHeight();
                    }
                }
            }
            rowHeights.add(rheight);
            if (rwidth > width) {
                width = rwidth;
            }
        }
        // One padding before each column and one after the last.
        return padding * (columns + 1) + width;
    }

    @Override
    public float getPreferredHeight() {
        int cells = subViews.size();
        int rows = (cells + columns - 1) / columns;
        float height = 0;

        // Sums each column's preferred heights and keeps the tallest column.
        for (int i = 0; i != columns; i++) {
            float cheight = 0;
            for (int j = 0; j != rows; j++) {
                CView v = getViewAt(i, j);
                if (v != null) {
                    cheight += v.getPreferredHeight();
                }
            }
            if (cheight > height) {
                height = cheight;
            }
        }
        return padding * (rows + 1) + height;
    }

    @Override
    public float getAspectRatio() {
        float f = getPreferredHeight();
        // A zero preferred height gives a ratio of 0 rather than dividing by zero.
        return f != 0 ? getPreferredWidth() / f : 0;
    }

    public int getColumns() {
        return columns;
    }

    @Override
    public void doLayout() {
        int cells = subViews.size();
        int rows = (cells + columns - 1) / columns;
        float height = getBounds().getHeight() - padding;
        // Example: width 310, padding 10, 3 columns gives floor(300 / 3) = 100; each cell is then
        // inset to 90 wide, since padding is taken from its left.
        float cellWidth = (float) Math.floor((getBounds().getWidth() - padding) / columns);
        float cellHeight = (float) Math.floor(height / rows);
        // Row heights are computed again when the row count has changed since they were taken.
        if (rowHeights == null || rowHeights.size() != rows) {
            getPreferredWidth();
        }
        float y = padding;
        for (int i = 0; i != (columns + cells - 1) / columns; i++) {
            float rh = rowHeights.get(i);
            // rows without a preferred height share the available height
            if (rh == 0) {
                // Example: bounds height 610 and padding 10 leave 600; with 3 rows cellHeight is
                // 200, so such a row gets 180.
                rh = cellHeight - padding * 2;
            }
            for (int j = 0; j != columns; j++) {
                CView view = getViewAt(j, i);
                if (view == null) {
                    continue;
                }
                // The bottom inset works out to a rectangle exactly rh tall starting at y.
                CRect rect = getBounds().inset(
                        padding + j * cellWidth,
                        y,
                        padding + (columns - 1 - j) * cellWidth,
                        height + padding - y - rh);
                view.setBounds(rect);
            }
            // Next row starts one padding below this one.
            y += padding + rh;
        }
    }

}
