package com.norlelor.mycurrency.activities;

import static app.util.DebugLog.classTag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.os.Handler;
import android.view.ViewGroup;

import app.promo.PromoCodeChecker;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norlelor.mycurrency.ads.BannerAd;
import com.norlelor.mycurrency.ads.InterstitialAds;
import com.norlelor.mycurrency.chart.ChartsActivity;
import com.norlelor.mycurrencylite.R;

/**
 * Converter screen that owns the banner and interstitial ads and routes launches through the
 * interstitial rules.
 */
public class MainActivity extends ContentActivity implements IntentLauncher {
    private static final String TAG = classTag(MainActivity.class);

    private boolean showAds;

    private BannerAd bannerAds;
    private InterstitialAds interstitialAds;

    /**
     * Used to relay events to the main thread.
     */
    private final Handler handler = new Handler();

    private final BroadcastReceiver licenseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.norlelor.mycurrency.intent.action.FINISHED_LICENSE_UPDATE".equals(intent.getAction()) ||
                    "com.norlelor.mycurrency.intent.action.FINISHED_REDEEM_PROMO_CODE".equals(intent.getAction())) {
                // verify we are getting a good intent
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }

                long newPromoStatus =
                        extras.getLong("com.norlelor.mycurrency.intent.extra.PROMO_CODE_LICENSE");
                // Bit 0 of the promo status marks the ad-free promo. For example, a status of 3
                // has that bit set and 2 does not.
                long isAdsFreePromo = (newPromoStatus & 1L);

                // Ads are torn down at once when the promo arrives, not at the next resume.
                if (isAdsFreePromo > 0) {
                    showAds = false;
                    bannerAds.destroy();
                    interstitialAds.release();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Firebase Remote Config
        // 取得 Firebase Remote config 的值以決定是否顯示插頁式廣告
        FirebaseRemoteConfig firebaseRemoteConfig =
                FirebaseRemoteConfig.getInstance();
        // In after-action mode the interstitial is shown when the launched activity returns with
        // request code 1024.
        boolean isAfterUserAction = !firebaseRemoteConfig.getBoolean("interstitial_before_user_action_on");

        if (interstitialAds != null && isAfterUserAction && requestCode == 1024) {
            // 若模式為 interstitial_before_user_action_off 時, 須於activity結束後再次註冊呼叫插頁式廣告
            interstitialAds.showIfReady();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 抓取所有的Firebase Remote Config值
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Ads are shown unless the ad-free promo is active
        showAds = !PromoCodeChecker.hasPromoStatus(1L, this);

        // Find the banner container
        ViewGroup bannerAdContainer;
        // Remote Config picks top or bottom placement. The BannerAd is built in both cases so
        // later calls never see null.
        if (firebaseRemoteConfig.getBoolean("banner_ad_position_bottom")) {
            // Bottom
            bannerAdContainer = findViewById(R.id.banner_ad_container_bottom);
        } else {
            // Top
            bannerAdContainer = findViewById(R.id.banner_ad_container_top);
        }
        bannerAds = new BannerAd(this, bannerAdContainer);

        // Only create the banner if it won't be hidden
        if (firebaseRemoteConfig.getBoolean("banner_ads_on")) {
            bannerAds.createView();
        }

        interstitialAds = new InterstitialAds(this);
    }

    @Override
    protected void onDestroy() {
        // Release ads
        bannerAds.destroy();
        interstitialAds.release();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        bannerAds.pause();
        // The delayed ad steps are posted again by onResume.
        handler.removeCallbacksAndMessages(null);

        // Unregistered while paused, so broadcasts are only handled while this activity is
        // visible.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(licenseReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("com.norlelor.mycurrency.intent.action.FINISHED_REDEEM_PROMO_CODE");
        filter.addAction("com.norlelor.mycurrency.intent.action.FINISHED_LICENSE_UPDATE");
        filter.addAction("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE");
        // Also listens for rate updates, but the receiver only acts on license and promo actions.
        LocalBroadcastManager.getInstance(this).registerReceiver(licenseReceiver, filter);

        // Release any ads still loaded if we have a promo installed
        if (!showAds) {
            bannerAds.destroy();
            interstitialAds.release();
            return;
        }

        // Firebase Remote Config
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Delay in milliseconds before the banner refresh and the before-action interstitial. It
        // keeps ad loading off the resume path.
        long adLoadingDelay = firebaseRemoteConfig.getLong("ad_loading_delay_ms");

        // Update the banner
        // 透過Handler處理多工讀取廣告的情況 adLoadingDelay此為毫秒
        if (firebaseRemoteConfig.getBoolean("banner_ads_on")) {
            handler.postDelayed(() -> bannerAds.refresh(), adLoadingDelay);
        }

        // Show the interstitial if it's time.
        if (InterstitialAds.shouldShowInterstitial(this)) {
            interstitialAds.load();

            if (firebaseRemoteConfig.getBoolean("interstitial_before_user_action_on")) {
                // execute once 壓面廣告
                handler.postDelayed(() -> interstitialAds.show(), adLoadingDelay);
            }
        } else {
            // When no interstitial is due, the loaded ad is dropped.
            interstitialAds.release();
        }

    }

    @Override
    public void onCurrencyPairChanged(String base, String quote) {
        Intent launchCharts = new Intent(this, ChartsActivity.class);
        launchCharts.putExtra("first_currency", base);
        launchCharts.putExtra("second_currency", quote);

        launchIntent(launchCharts);
    }

    /**
     * Before-action mode runs the launch after the ad through a callback. After-action mode shows
     * the ad now and tags the launch with 1024 so onActivityResult shows it again.
     */
    @Override
    public void launchIntent(Intent i) {
        // If the interstitial has been loaded, is supposed to be shown now, and needs to be
        // shown before the action is performed, fire off the interstitial and
        // chain the action together via our callback.
        if (interstitialAds != null && interstitialAds.isLoaded() &&
                InterstitialAds.shouldShowInterstitial(this)) {
            // 再次Log取得 Firebase Remote Config 的值以決定插頁式廣告於功能之前或功能之後顯示
            if (FirebaseRemoteConfig.getInstance().getBoolean("interstitial_before_user_action_on")) {
                // 若為before_user_action 須沿用showThenRun方法以連續啟動畫面與壓面廣告
                interstitialAds.showThenRun(() -> startActivityWithOptionalResult(i, -1));
            } else {
                // 若非 before_user_action 則launch只需顯示壓面廣告
                interstitialAds.show();

                // 此處與onActivityResult做溝通, 已決定是否於程式結束後叫出壓面廣告
                startActivityWithOptionalResult(i, 1024);
            }
        } else {
            startActivityWithOptionalResult(i, -1);
        }
    }

    private void startActivityWithOptionalResult(Intent i, int requestCode) {
        // Negative request codes mean start normally with no result expected.
        if (requestCode > -1) {
            startActivityForResult(i, requestCode);
        } else {
            startActivity(i);
        }
    }

}
