/*
 * Keeps one InterstitialAd per instance and shows it either on its own or in front of a deferred
 * action. The ad is built on the first load and requested again whenever it is not loaded.
 * showThenRun parks its action in afterClose, and the listener set in load runs and clears that
 * action when the ad closes. Until load has run, isLoaded is false, so every show call does
 * nothing and showThenRun runs its action at once.
 */
package com.norlelor.mycurrency.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;

/**
 * The interstitial shown around user actions of the converter screen.
 */
public class InterstitialAds {

    private final Activity activity;
    private InterstitialAd interstitialAd;
    /**
     * The action waiting for the current ad to close; only showThenRun sets it, and only when an
     * ad is loaded.
     */
    private Runnable afterClose;

    public InterstitialAds(Activity activity) {
        this.activity = activity;
    }

    /**
     * Due when remote config turns interstitials on and the app has been started more often than
     * the remote threshold.
     */
    public static boolean shouldShowInterstitial(Context context) {
        // True only when the remote flag is on and the stored launch count is strictly above the
        // remote threshold; with a threshold of 3, the fourth launch is the first to qualify, and
        // a missing count reads as 0.
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        long appLaunches = new TypedPreferences(context).getLong(R.string.prefs_app_launches, 0L);
        return config.getBoolean("interstitial_ads_on")
                && appLaunches > config.getLong("app_launches_before_interstitial");
    }

    public void load() {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // The field is cleared before the action runs, so each parked action runs at
                    // most once, even if it calls showThenRun again.
                    Runnable action = afterClose;
                    afterClose = null;
                    if (action != null) {
                        action.run();
                    }
                }
            });
        }
        // While an ad is already loaded, no new request is made; later calls reuse the same ad
        // object and its listener.
        if (!interstitialAd.isLoaded()) {
            interstitialAd.loadAd(AdRequestFactory.newRequest());
        }
    }

    public boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    public void show() {
        if (isLoaded()) {
            interstitialAd.show();
        }
    }

    public void showIfReady() {
        if (shouldShowInterstitial(activity)) {
            show();
        }
    }

    /** Shows the ad and runs the action once it is closed, or at once when no ad is loaded. */
    public void showThenRun(Runnable action) {
        if (isLoaded()) {
            afterClose = action;
            interstitialAd.show();
        } else {
            // With no ad ready, the action is not delayed.
            action.run();
        }
    }

    public void release() {
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
        // Dropping the parked action as well means it never runs after release.
        afterClose = null;
    }
}
