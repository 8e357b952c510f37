/*
 * List position by section and row, tagged as a device or header view.
 */
package com.callazo.bluemax.app.view;

class RowIndex
{
    public static final int VIEW_TYPE_DEVICE = 0;
    public static final int VIEW_TYPE_HEADER = 1;
    int section = -1;
    int row = -1;
    int type = VIEW_TYPE_DEVICE;
}
