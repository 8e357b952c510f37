/*
 * Pairs an action with an optional payload. The one-argument constructor leaves data null, and the
 * delegate puts the ended source there on MONITORING_STOPPED.
 */
package com.callazo.ui;

public class BlueMaxEvent {
    public enum Action {
        START_SERVICE, SHOW_BLUETOOTH, SHOW_GAUGES, MONITORING_STARTED, MONITORING_STOPPED, CONNECTION_STARTED, CONNECTION_FAILED, VIEW_STARTED, BECAME_ACTIVE,
        CHOOSE_PROFILE, PROFILE_CHOSEN, START_MONITORING, STOP_MONITORING, SCANNING_STARTED, SHOW_DIALOG, DISMISS_DIALOG, URI, PROFILE_UPDATED, SCAN_DEVICES
    }

    public Action action;
    public Object data;

    public BlueMaxEvent(Action action) {
        this.action = action;
    }

    public BlueMaxEvent(Action action, Object data) {
        this.action = action;
        this.data = data;
    }
}
