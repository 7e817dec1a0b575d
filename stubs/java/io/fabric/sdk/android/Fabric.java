// Stand-in for the Fabric SDK host, which can't be had here: the Crashlytics stand-in needs no
// set-up, so this does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
