/*
 * Shows a status text above a progress bar and lets callers update either one or both, with each
 * update followed by refresh so the change is redrawn. A Progress object updates both at once and,
 * when it reports completion, calls onComplete, which does nothing unless a subclass overrides it.
 */
package com.callazo.ui;

import com.callazo.data.Progress;

/**
 * Progress Dialog sets up to allow setting text as well as progress bar
 *
 */
public class ProgressDialog extends DialogData {
    DialogItem status;
    DialogItem progress;

    public ProgressDialog(String title) {
        this(title, false);
    }
    public ProgressDialog(String title, boolean cancelable) {
        super(Type.PROGRESS, title);
        status = new DialogItem(DialogItem.Style.PLAIN);
        progress = new DialogItem(DialogItem.Style.PROGRESS);
        addItem(status);
        addItem(progress);
        // Without the cancelable flag no negative button is set, so the user cannot cancel the
        // dialog.
        if(cancelable) {
            setNegative(CANCEL);
        }
    }

    public void onProgress(int value) {
        progress.setSelected(value);
        refresh();
    }
    public void onProgress(String text) {
        status.setText(text);
        refresh();
    }
    public void onProgress(String text, int value) {
        progress.setSelected(value);
        status.setText(text);
        refresh();
    }
    public void onProgress(Progress prog) {
        onProgress(prog.getStatus(), prog.getProgress());
        if(prog.isComplete()) {
            onComplete();
        }
    }

    public void onComplete() {
        // Override if needed
    }
}
