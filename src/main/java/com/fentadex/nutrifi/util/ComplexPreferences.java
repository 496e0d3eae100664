/*
 * Wraps one SharedPreferences file chosen by name and mode. It stores a string dictionary in bulk,
 * plus long values that read as 0 when absent.
 */
package com.fentadex.nutrifi.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/** A named preference file for the vitals schema: its label dictionary and its version. */
public class ComplexPreferences {

    private final SharedPreferences mPreferences;

    public ComplexPreferences(Context context, String name, int mode) {
        mPreferences = context.getSharedPreferences(name, mode);
    }

    public void putKey(HashMap<String, String> keys) {
        // All entries go into one editor saved by a single apply, so they change together in
        // memory; keys not in the map are kept.
        SharedPreferences.Editor editor = mPreferences.edit();
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public void putLongValue(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public long getLongValue(String key) {
        return mPreferences.getLong(key, 0);
    }
}
