/*
 * Wraps a SharedPreferences file so callers name keys by string resource id, with String overloads
 * for raw keys. Subclasses in this package read the resources and prefs fields directly.
 */
package com.norlelor.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class ResourcePreferences {

    final Resources resources;
    final SharedPreferences prefs;

    ResourcePreferences(Context context) {
        this.resources = context.getResources();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Opens the private preferences file named by the given string resource instead of the app's
     * default file.
     */
    ResourcePreferences(final Context context, int prefsNameId) {
        this.resources = context.getResources();
        this.prefs = context.getSharedPreferences(resources.getString(prefsNameId), Context.MODE_PRIVATE);
    }

    public boolean hasPreference(int prefKey) {
        return prefs.contains(resources.getString(prefKey));
    }

    public void removePreference(int prefKey) {
        // apply() writes to disk asynchronously, but the in-memory entry is removed at once.
        prefs.edit().remove(resources.getString(prefKey)).apply();
    }

    public boolean hasPreference(String key) {
        return prefs.contains(key);
    }

    public void removePreference(String prefKey) {
        prefs.edit().remove(prefKey).apply();
    }
}
