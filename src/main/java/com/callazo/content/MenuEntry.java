package com.callazo.content;

import com.callazo.view.CJActivity;

import java.util.ArrayList;

/**
 * An entry of the navigation drawer: a group holds its child entries, and one without children
 * acts when tapped. Subclasses override invoke to act.
 */
public class MenuEntry extends ArrayList<MenuEntry> {
    private final String label;

    public MenuEntry(String label) {
        this.label = label;
    }

    /**
     * @return true when handled (the drawer then closes), false to pass the entry to
     * CJActivity.onMenuSelected
     */
    public boolean invoke(CJActivity activity) {
        return false;
    }

    @Override
    public String toString() {
        return label;
    }
}
