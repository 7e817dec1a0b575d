package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;

/**
 * Static utility methods pertaining to Time/Date and DeviceInfo.
 */
public class TimeAndDeviceUtil {

    /**
     * @param updateInterval setting
     * @param context used for resources
     * @return time left in milliseconds until next update
     */
    public static long getTimeUntilUpdate(String updateInterval, Context context) {
        // The default applies to any unrecognised interval. 432000000 ms is 5 × 86400000.
        long delay = 432000000L; // 5 days by default
        if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_1min))) {
            delay = 60000L;
        } else if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_5min))) {
            delay = 300000L;
        } else if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_15min))) {
            delay = 900000L;
        } else if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_1h))) {
            delay = 3600000L;
        } else if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_1d))) {
            delay = 86400000L;
        }
        TypedPreferences preferences = new TypedPreferences(context);
        long lastUpdate = preferences.getLong(R.string.prefs_last_update,
                Long.parseLong(context.getString(R.string.prefs_last_update_default)));
        // The result is negative when an update is overdue. For example, lastUpdate 1000, a 60000
        // delay and now 70000 give -9000.
        return delay+lastUpdate - System.currentTimeMillis();
    }

    /**
     * @param updateInterval setting
     * @param context used for resources
     * @return time left in seconds until next update
     */
    public static long getSecondsUntilUpdate(String updateInterval, Context context) {
        long delay = 432000000L; // 5 days by default
        if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_1min))) {
            delay = 60000L;
        } else if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_5min))) {
            delay = 300000L;
        } else if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_15min))) {
            delay = 900000L;
        } else if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_1h))) {
            delay = 3600000L;
        } else if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_1d))) {
            delay = 86400000L;
        }
        TypedPreferences preferences = new TypedPreferences(context);
        long lastUpdate = preferences.getLong(R.string.prefs_last_update,
                Long.parseLong(context.getString(R.string.prefs_last_update_default)));
        // Integer division truncates toward zero, so -1500 ms becomes -1 s and 999 ms becomes 0.
        return (delay+lastUpdate - System.currentTimeMillis())/1000;
    }

    /**
     * @param updateInterval setting
     * @param context used for resources
     * @return the update interval in milliseconds
     */
    public static long getUpdateIntervalMillis(String updateInterval, Context context) {
        // Matching is case-insensitive against localized resource strings. A null updateInterval
        // throws NullPointerException.
        long delay = 432000000L; // 5 days by default
        if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_1min))) {
            delay = 60000L;
        } else if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_5min))) {
            delay = 300000L;
        } else if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_15min))) {
            delay = 900000L;
        } else if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_1h))) {
            delay = 3600000L;
        } else if (updateInterval.equalsIgnoreCase(context.getString(R.string.update_interval_1d))) {
            delay = 86400000L;
        }
        return delay;
    }

    /**
     * @param dp pixels as dip
     * @return value in px
     */
    public static float dpToPx(float dp) {
        // Uses the system display metrics rather than a Context, so the result ignores any
        // per-context density override.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * @param context context required for access to ANDROID_ID
     * @return a (mostly) unique id for the device
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Appending the package name makes the id differ per app on the same device. A null
        // ANDROID_ID would become the text "null" followed by the package name.
        deviceId += context.getPackageName();
        return deviceId;
    }

}
