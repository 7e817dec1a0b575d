// Stand-in for the MoPub ad SDK, which is not rebuilt here: initialising it does nothing.
package com.mopub.common;

import android.content.Context;

public class MoPub {

    public static void initializeSdk(Context context, SdkConfiguration configuration, Object listener) {
    }
}
