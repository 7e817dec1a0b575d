/*
 * Owns at most one AdView: createView adds it to the container, refresh loads it with a new
 * request, and pause and destroy follow the host. Until createView runs, and again after destroy,
 * refresh, pause and destroy do nothing, because each checks adView first.
 */
package com.norlelor.mycurrency.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * The banner of the converter screen, shown in the given container once a request loads.
 */
public class BannerAd {

    private final Activity activity;
    private final ViewGroup container;
    /**
     * Null before createView and after destroy; refresh, pause and destroy use it as their guard.
     */
    private AdView adView;

    public BannerAd(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    public void createView() {
        // A second call would otherwise add a second banner to the same container.
        if (adView != null) {
            return;
        }
        adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        container.addView(adView);
    }

    public void refresh() {
        if (adView != null) {
            adView.loadAd(AdRequestFactory.newRequest());
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void destroy() {
        if (adView != null) {
            // Removed from the container before it is destroyed, so a later createView starts with
            // an empty slot.
            container.removeView(adView);
            adView.destroy();
            adView = null;
        }
    }
}
