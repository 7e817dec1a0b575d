// Stand-in for a native express ad view of the Google Mobile Ads SDK: the same plain box as the
// AdView stand-in.
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends AdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
