/*
 * Extends File with a log category, a checked flag and the upload id, where an id of 0 means not
 * uploaded. scanLogfiles lists every category's folder off the main thread and reads each file's
 * id from the DataStore. The upload flag and the size string are computed fresh on every call,
 * from the current id and file length.
 */
package com.callazo.data;

import com.callazo.comms.SavvyConnector;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.DataStore;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class LogFileEntry extends File {

    public enum Type {

        ENGINE("Engine"),
        SERIAL("Serial");

        public String folder;

        Type(String folder ) {
            this.folder = folder;
        }
    }

    private Type type;
    private boolean checked;
    private int savvyId;

    public Type getType() {
        return type;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getSavvyId() {
        return savvyId;
    }

    /**
     * Because 0 marks a file as not uploaded, setSavvyId(0) makes it count as not uploaded again.
     */
    public boolean isUploaded() {
        return savvyId != 0;
    }

    public void setSavvyId(int savvyId) {
        this.savvyId = savvyId;
    }

    public LogFileEntry(String filename, Type type, int savvyId) {
        super(filename);
        this.type = type;
        this.savvyId = savvyId;
    }

    public LogFileEntry(String filename, Type type) {
        this(filename, type, 0);
    }

    /**
     * Below 1500 bytes prints the exact count. Otherwise it rounds to the nearest K or M by adding
     * half the divisor: 1500 gives 2K, 1,499,999 gives 1500K and 1,500,000 gives 2M.
     */
    public String getSizeString() {
        return ((length() < 1500) ? (Long.toString(length()) + "B") :
                    ((length() < 1500000) ?
                            Long.toString((length()+500)/1000L)+"K" :
                            Long.toString((length()+500000)/1000000L)+"M"));
    }

    /**
     * Lists each Type's folder on the io scheduler and delivers the result on the main scheduler.
     * The result holds one list per Type, in enum order. Each file's id is read from
     * LOGFILE_UPLOADED plus its name.
     */
    public static Single<ArrayList<ArrayList<LogFileEntry>>> scanLogfiles(BlueMAXAppDelegate app) {
        DataStore datastore = app.getDefaultDataStore();
        Single<ArrayList<ArrayList<LogFileEntry>>> observable = Single.create(e -> {
            ArrayList<ArrayList<LogFileEntry>> results = new ArrayList<>();
            for (Type t: Type.values()) {
                ArrayList<LogFileEntry> list = new ArrayList<>();
                File[] files = app.getLogDirectory(t).listFiles();
                // listFiles gives null when the folder can't be read, and that case leaves the
                // list empty.
                if (files != null) {
                    for (File f : files) {
                        int id = datastore.getInt(SavvyConnector.LOGFILE_UPLOADED + f.getName());
                        list.add(new LogFileEntry(f.getPath(), t, id));
                    }
                    Collections.sort(list, (lhs, rhs) -> {
                        // Files are sorted in date order, latest first.
                        return (rhs.lastModified() < lhs.lastModified()) ? -1 : ((rhs.lastModified() > lhs.lastModified()) ? 1 : 0);
                    });
                }
                // Added even when empty, so each Type's list sits at that Type's ordinal.
                results.add(list);
            }
            e.onSuccess(results);
        });
        return observable.subscribeOn(Schedulers.io()).observeOn(app.getMainScheduler());
    }
}
