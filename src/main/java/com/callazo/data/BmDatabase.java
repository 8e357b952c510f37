package com.callazo.data;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The app's database file, bluemax.db in the given folder, open until closed.
 */
public class BmDatabase {
    private final SQLiteDatabase db;

    public BmDatabase(File dir) {
        dir.mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "bluemax.db"), null);
    }

    public void close() {
        db.close();
    }
}
