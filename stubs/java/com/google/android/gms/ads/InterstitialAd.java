// Stand-in for a full-screen interstitial of the Google Mobile Ads SDK, which is not rebuilt here:
// nothing is fetched or drawn. show() reports the ad opened and, as if the user closed it at once,
// closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Here the ad counts as loaded at once, whereas in the SDK it counts only once the load
        // completes.
        loaded = request.deliver(context, listener);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdListener current = listener;
        if (current != null) {
            current.onAdOpened();
            new Handler(Looper.getMainLooper()).post(current::onAdClosed);
        }
    }
}
