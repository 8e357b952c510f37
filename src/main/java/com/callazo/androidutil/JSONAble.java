package com.callazo.androidutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that ResourceUtil can keep in the preferences as JSON. Implementations need a public
 * no-argument constructor, as getPref and getListPref create them before fromJSON.
 */
public interface JSONAble {
    JSONObject toJSON() throws JSONException;

    void fromJSON(JSONObject json) throws JSONException;
}
