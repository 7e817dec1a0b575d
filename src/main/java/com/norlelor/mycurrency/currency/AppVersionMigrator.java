/*
 * Records the app's version code, 107, in preferences, and on the first run with no stored version
 * also clears the stored launch count.
 */
package com.norlelor.mycurrency.currency;

import android.content.Context;

import app.util.DebugLog;

import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;

public class AppVersionMigrator {

    private static final String TAG = DebugLog.classTag(AppVersionMigrator.class);

    private final TypedPreferences prefs;

    public AppVersionMigrator(TypedPreferences prefs) {
        this.prefs = prefs;
    }

    public void migrate(Context context) {
        // A missing entry reads as 0; stored values of 107 or above, and negative ones, match
        // neither branch and leave preferences unchanged.
        int lastRunVersionCode = this.prefs.getInt(R.string.prefs_app_version, 0);
        if (lastRunVersionCode == 0) {
            // no version stored yet: reset the launch counter and store the current version
            this.prefs.removePreference(R.string.prefs_app_launches);
            this.prefs.setInt(R.string.prefs_app_version, 107);
        } else if (lastRunVersionCode > 0 && lastRunVersionCode < 107) {
            DebugLog.logDebug(TAG, "onCreate: new App version detected. Migrating from "
                    + lastRunVersionCode + " to 107");
            this.prefs.setInt(R.string.prefs_app_version, 107);
        }
    }
}
