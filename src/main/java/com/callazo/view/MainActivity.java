package com.callazo.view;

/**
 * Marks the app's main screen: the service shows its dialogs and toasts there.
 */
public interface MainActivity {
}
