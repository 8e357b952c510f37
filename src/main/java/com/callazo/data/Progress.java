package com.callazo.data;

/**
 * A step of a long task: its status text, percent done and whether it has ended.
 */
public class Progress {
    private final String status;
    private final int progress;
    private final boolean complete;

    public Progress(String status, int progress, boolean complete) {
        this.status = status;
        this.progress = progress;
        this.complete = complete;
    }

    public String getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isComplete() {
        return complete;
    }
}
