package com.callazo.data;

/**
 * One firmware release as the update server lists it: version times ten, its changes, and where
 * to download it.
 */
public class UpdateInfo {
    private int version;
    private String changes;
    private String url;
    private String filename;

    public int getVersion() {
        return version;
    }

    public String getChanges() {
        return changes;
    }

    public String getUrl() {
        return url;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public String toString() {
        return filename + " " + version;
    }
}
