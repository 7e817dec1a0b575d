/*
 * Typed read and write helpers over the app's default SharedPreferences, keyed by string resource
 * id. Overloads whose second argument is an int resource id read their default from a boolean or
 * string resource instead of using that number as the value.
 */
package com.norlelor.preferences;

import android.content.Context;

import app.util.DebugLog;

public class TypedPreferences extends ResourcePreferences {

    private static final String TAG = DebugLog.classTag(TypedPreferences.class);

    public TypedPreferences(Context context) {
        super(context);
    }

    public void setInt(int prefKeyId, int value) {
        prefs.edit().putInt(resources.getString(prefKeyId), value).apply();
    }

    public boolean getBoolean(int prefKeyId, int defKeyId) {
        return prefs.getBoolean(resources.getString(prefKeyId), resources.getBoolean(defKeyId));
    }

    public int getInt(int prefKeyId, int defValue) {
        return prefs.getInt(resources.getString(prefKeyId), defValue);
    }

    /**
     * Parses the default from a string resource, logging and using 0 if it is not a decimal long.
     * An int literal picks this overload over getLong(int, long), so pass a long such as 5L to
     * give a literal default.
     */
    public long getLong(int prefKeyId, int defKeyId) {
        long defaultValue = 0;
        String defaultString = resources.getString(defKeyId);
        try {
            defaultValue = Long.parseLong(defaultString);
        } catch (NumberFormatException e) {
            DebugLog.logThrowable(TAG, "Error parsing Long!", e);
        }
        return prefs.getLong(resources.getString(prefKeyId), defaultValue);
    }

    public String getString(int prefKeyId, int defKeyId) {
        return prefs.getString(resources.getString(prefKeyId), resources.getString(defKeyId));
    }

    public void setLong(int prefKeyId, long value) {
        prefs.edit().putLong(resources.getString(prefKeyId), value).apply();
    }

    public long getLong(int prefKeyId, long defValue) {
        return prefs.getLong(resources.getString(prefKeyId), defValue);
    }

    public void setFloat(int prefKeyId, float value) {
        prefs.edit().putFloat(resources.getString(prefKeyId), value).apply();
    }

    public float getFloat(int prefKeyId, float defValue) {
        return prefs.getFloat(resources.getString(prefKeyId), defValue);
    }

}
