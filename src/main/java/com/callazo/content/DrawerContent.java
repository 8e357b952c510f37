package com.callazo.content;

import java.util.ArrayList;

/**
 * The groups of the navigation drawer, in the order shown, headed by the app's name.
 */
public class DrawerContent extends ArrayList<MenuEntry> {
    public DrawerContent(String appLabel) {
        add(new MenuEntry(appLabel));
    }
}
