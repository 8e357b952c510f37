/*
 * Feeds an ExpandableListView from a DrawerContent: each top entry is a group row and each of its
 * entries a child row. One helper builds all rows, inflating a stock Android layout only when no
 * recycled view is given, then setting its text1 to the entry's toString().
 */
package com.callazo.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.callazo.content.DrawerContent;
import com.callazo.content.MenuEntry;

/**
 * Shows a DrawerContent in the drawer's ExpandableListView: its entries as groups, their entries
 * as children.
 */
public class DrawerAdapter extends BaseExpandableListAdapter {
    private final CJActivity activity;
    private final DrawerContent content;

    public DrawerAdapter(CJActivity activity, DrawerContent content) {
        this.activity = activity;
        this.content = content;
    }

    public DrawerContent getContent() {
        return content;
    }

    @Override
    public int getGroupCount() {
        return content.size();
    }

    @Override
    public int getChildrenCount(int group) {
        return content.get(group).size();
    }

    @Override
    public MenuEntry getGroup(int group) {
        return content.get(group);
    }

    @Override
    public MenuEntry getChild(int group, int child) {
        return content.get(group).get(child);
    }

    @Override
    public long getGroupId(int group) {
        return group;
    }

    @Override
    public long getChildId(int group, int child) {
        // Only the child's index, so ids repeat across groups; with hasStableIds false the list
        // does not rely on them staying with an entry.
        return child;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
        return entryView(getGroup(group), android.R.layout.simple_expandable_list_item_1, convertView, parent);
    }

    @Override
    public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
        return entryView(getChild(group, child), android.R.layout.simple_list_item_1, convertView, parent);
    }

    private View entryView(MenuEntry entry, int layout, View convertView, ViewGroup parent) {
        // A recycled view is reused without inflating; both stock layouts contain a text1
        // TextView.
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(layout, parent, false);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(entry.toString());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int group, int child) {
        // Every child row can be selected, so clicks on children reach the list's child-click
        // listener.
        return true;
    }
}
