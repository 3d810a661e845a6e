/*
 * Typed int and boolean reads and writes over the app's default SharedPreferences, so every
 * instance works on the same shared store.
 */
package com.tallato.screenshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {
    private String prefix = "";
    private SharedPreferences prefs;

    public PreferenceHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int readInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void writeInt(String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background. A
        // read right after already sees the new value, but a failed disk write is not reported.
        prefs.edit().putInt(key, value).apply();
    }

    public void writeBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
