/*
 * Declares a key-value store for ints, longs, floats and strings, plus a way to read back every
 * string entry as a map.
 */
package com.callazo.ui;

import java.util.Map;

public interface DataStore {
    public void putInt(final String key, final int value);

    public int getInt(final String key);

    public void putLong(final String key, final long value);

    public long getLong(final String key);

    public void putFloat(final String key, final float value);

    public float getFloat(final String key);

    void putString(final String key, final String value);

    public String getString(final String key);

    public Map<String, String> getAllStringEntries();
}
