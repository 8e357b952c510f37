/*
 * Adapts SharedPreferences to the DataStore interface the UI uses. Each put opens its own editor
 * and applies one value, and each get reads with a fixed default. getAllStringEntries copies only
 * the string-valued entries into a fresh map.
 */
package com.callazo.backend;

import android.content.SharedPreferences;

import com.callazo.ui.DataStore;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link DataStore} on Android's shared preferences. An absent number reads as 0, an absent
 * string as null.
 */
public class AndroidDataStore implements DataStore {
    private final SharedPreferences prefs;

    public AndroidDataStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public void putInt(String key, int value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a get right after this sees the new value.
        prefs.edit().putInt(key, value).apply();
    }

    @Override
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    @Override
    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    @Override
    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    @Override
    public void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    @Override
    public float getFloat(String key) {
        return prefs.getFloat(key, 0);
    }

    @Override
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    @Override
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    @Override
    public Map<String, String> getAllStringEntries() {
        Map<String, String> entries = new HashMap<>();
        // Entries of other types, such as the ints, longs and floats stored above, are skipped.
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet())
            if (e.getValue() instanceof String)
                entries.put(e.getKey(), (String) e.getValue());
        return entries;
    }
}
