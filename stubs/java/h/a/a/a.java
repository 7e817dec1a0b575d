// Stand-in for the app-rater library, which can't be had here: it counts the app starts it is
// shown for and never prompts.
package h.a.a;

import android.content.Context;

public class a {

    private static boolean darkTheme;
    private static int launches;

    public static void a(boolean dark) {
        darkTheme = dark;
    }

    public static void a(Context context) {
        launches++;
    }
}
