package com.norlelor.mycurrency.widget;

import android.graphics.Point;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norlelor.mycurrency.ads.AdRequestFactory;
import com.norlelor.mycurrencylite.R;
import app.promo.PromoCodeChecker;

/**
 * Adds an ad under the widget input screen, chosen by remote config, unless a promo status is
 * held.
 */
public class WidgetInputActivity extends WidgetInputActivity2 {

    private void loadBannerAd(FrameLayout adContainer) {
        final AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adContainer.addView(adView);
        adView.loadAd(AdRequestFactory.newRequest());
    }

    private void loadNativeExpressAd(FrameLayout adContainer) {
        float density = getResources().getDisplayMetrics().density;

        NativeExpressAdView adView = new NativeExpressAdView(this);
        adView.setAdUnitId("YOUR_NATIVE_EXPRESS_AD_UNIT_ID");

        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        // Full screen width in dp, fixed height.
        AdSize s = new AdSize((int) (p.x / density), 100);
        adView.setAdSize(s);

        adContainer.addView(adView);
        adView.loadAd(AdRequestFactory.newRequest());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holders of promo status 1 get no ads at all.
        if (PromoCodeChecker.hasPromoStatus(1L, this))
            return;

        // Firebase Remote Config
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (firebaseRemoteConfig.getBoolean("widget_input_ads_on")) {
            // Any other format value, or none, loads no ad.
            if ("admob_native_express".equals(firebaseRemoteConfig.getString("widget_input_ad_format"))) {
                FrameLayout adContainer = (FrameLayout) findViewById(R.id.ad_container);
                loadNativeExpressAd(adContainer);
            }
            else if ("admob_banner".equals(firebaseRemoteConfig.getString("widget_input_ad_format"))) {
                FrameLayout adContainer = (FrameLayout) findViewById(R.id.ad_container);
                loadBannerAd(adContainer);
            }
        }
    }
}
