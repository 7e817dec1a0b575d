// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here (see AdRequest): initialising
// it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
