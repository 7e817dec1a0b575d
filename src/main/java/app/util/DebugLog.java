package app.util;

import android.util.Log;

public class DebugLog {

    /**
     * Off by default. No log call writes anything until this is set.
     */
    public static boolean loggingEnabled;

    public static String classTag(Class clazz) {
        return prefixedTag(clazz.getSimpleName());
    }

    public static void logDebug(String tag, String msg) {
        if (loggingEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (loggingEnabled) {
            Log.e(tag, msg);
        }
    }

    public static void logWarning(String tag, String msg) {
        if (loggingEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void logThrowable(String tag, String msg, Throwable throwable) {
        if (loggingEnabled) {
            Log.e(tag, msg, throwable);
        }
    }

    /**
     * Together with the 23-character limit, this fixes the maximum length of the class-name part.
     */
    private static final int PREFIX_LENGTH = 3; // prefix length = 3.

    // Long class names are shortened so the tag stays within 23 characters.
    // We use the first 3 chars for a "ra_" prefix and append with the rest of the class name.
    public static String prefixedTag(String simpleName) {
        // Names longer than 20 characters are cut to 19, so a long tag totals 22 characters. For
        // example, a 25-character name gives "ra_" plus 19 characters.
        if (simpleName.length() > 23 - PREFIX_LENGTH) {
            return "ra_" + simpleName.substring(0, 23 - PREFIX_LENGTH - 1);
        } else {
            return "ra_" + simpleName;
        }
    }
}
