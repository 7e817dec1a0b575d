package com.norlelor.mycurrency.ads;

import com.google.android.gms.ads.AdRequest;

/**
 * Builds the ad requests of the app.
 */
public final class AdRequestFactory {

    /**
     * Every request is a default one; no targeting or extras are set here.
     */
    public static AdRequest newRequest() {
        return new AdRequest.Builder().build();
    }

    private AdRequestFactory() {
    }
}
