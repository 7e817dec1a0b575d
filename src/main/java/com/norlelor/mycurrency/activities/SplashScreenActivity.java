package com.norlelor.mycurrency.activities;

import static app.util.DebugLog.classTag;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norlelor.mycurrency.ads.AdRequestFactory;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;

import app.promo.PromoCodeChecker;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An activity that displays the interstitial app start ad before the main activity is opened.
 */
public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Screen with no layout that may show an app-start interstitial and then always finishes into
     * MainActivity, with the app-start extra set.
     */
    private static final String TAG = classTag(SplashScreenActivity.class);

    /**
     * We reference the interstitial so that we can check its readiness state via the ad events.
     */
    private InterstitialAd interstitialAd;

    /**
     * Latch used so that we don't process against previously queued UI events.
     */
    private boolean timedOut = false;
    /**
     * Ends the wait for the ad after a Remote Config timeout. Every exit path cancels it.
     */
    private Timer timeoutTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不需setContentView

        // Only allow ads after the licensing check if permitted
        if (PromoCodeChecker.hasPromoStatus(1L, this)) {
            Bundle extras = new Bundle();
            extras.putBoolean("com.norlelor.mycurrency.intent.extra.IS_APP_START", true);
            openMainActivity(extras);

            return;
        }

        if (shouldShowAppStartAd(this)) {
            // Create the interstitial
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID"); // Placeholder ID
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int code) {
                    Bundle extras = new Bundle();
                    extras.putBoolean("com.norlelor.mycurrency.intent.extra.IS_APP_START", true);
                    // Ad failed to load, jump to MainActivity.
                    openMainActivity(extras);
                }

                @Override
                public void onAdLoaded() {
                    // A load that arrives after the timeout is ignored, because MainActivity has
                    // already been launched.
                    if (!timedOut) {
                        timeoutTimer.cancel();
                        interstitialAd.show();
                    }
                }

                @Override
                public void onAdClosed() {
                    // Fires when the ad is closed. It continues to MainActivity.
                    super.onAdClosed();

                    Bundle extras = new Bundle();
                    extras.putBoolean("com.norlelor.mycurrency.intent.extra.IS_APP_START", true);
                    // After the ads is closed, jump to MainActivity.
                    openMainActivity(extras);
                }
            });

            // Set up the interstitial ad
            interstitialAd.loadAd(AdRequestFactory.newRequest());

            // Remote Config
            FirebaseRemoteConfig firebaseRemoteConfig =
                    FirebaseRemoteConfig.getInstance();
            long timeoutMs = firebaseRemoteConfig.getLong("splash_screen_timeout_ms");

            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Latch the timeout
                    timedOut = true;

                    // Log timeout event
                    ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    String networkType = "unknown";
                    if (manager != null) {
                        NetworkInfo network = manager.getActiveNetworkInfo();
                        if (network != null) {
                            networkType = network.getTypeName() + "(" + network.getSubtypeName() + ")";
                        }
                    }
                    Bundle extras = new Bundle();
                    extras.putString("network_connection", networkType);
                    FirebaseAnalytics.getInstance(SplashScreenActivity.this).logEvent("splash_screen_timed_out", extras);

                    // Since this runs in a Timer thread, we need to run it on the UI thread
                    // to get around UI thread-safe issues.
                    runOnUiThread(() -> {
                        Bundle extras1 = new Bundle();
                        extras1.putBoolean("com.norlelor.mycurrency.intent.extra.IS_APP_START", true);
                        // After the timeout is reached, jump to MainActivity.
                        openMainActivity(extras1);
                    });
                }
            }, timeoutMs);
        } else {
            Bundle extras = new Bundle();
            extras.putBoolean("com.norlelor.mycurrency.intent.extra.IS_APP_START", true);
            openMainActivity(extras);
        }
    }

    @Override
    public void onPause() {
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        // When we leave the splash screen to launch MainActivity, declare the timeout is reached,
        // then run the openMainActivity() method

        timedOut = true;

        // 不需setContentView() 故無空的layout可於必要時關閉
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checking for an ad first means a ready ad still shows on return, even after a timeout.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // If the interstitial ad is already loaded, immediately display it.
            // Once the ad is closed, our ad listener opens the MainActivity.
            interstitialAd.show();
        } else if (timedOut) { // 沒廣告當機制時
            // If the interstitial ad isn't loaded yet, and the timeout has occurred,
            // fire off the Intent to open MainActivity
            // This should happen if the user puts the application into the background
            // between openMainActivity() and onReceivedAd().
            Bundle extras = new Bundle();
            extras.putBoolean("com.norlelor.mycurrency.intent.extra.IS_APP_START", true);
            openMainActivity(extras);
        }
    }

    /**
     * Launches the main activity with the appropriate extras bundle, if desired
     */
    private void openMainActivity(Bundle extras) {
        // Remove the interstitial listener before starting the activity
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }

        if (timeoutTimer != null)
            timeoutTimer.cancel();

        Intent launchMainActivity = new Intent(this, MainActivity.class);
        launchMainActivity.putExtras(extras);
        startActivity(launchMainActivity);

        finish();
    }

    /**
     * 依據Firebase Remote Config確認是否需顯示啟動式廣告; 即在APP啟動時, 顯示之壓面廣告
     *
     * @return 是否需要顯示啟動式廣告
     */
    private static boolean shouldShowAppStartAd(Context context) {
        TypedPreferences prefs = new TypedPreferences(context);
        long appLaunches = prefs.getLong(R.string.prefs_app_launches, 0L);

        // Check if the Remote Config is enabled first.
        FirebaseRemoteConfig firebaseRemoteConfig =
                FirebaseRemoteConfig.getInstance();
        if (firebaseRemoteConfig.getBoolean("app_start_interstitial_on")) {
            long launchesNeeded = firebaseRemoteConfig
                    .getLong("app_launches_before_app_start_interstitial");

            // Then check if it's the right time for the App Start exit interstitial
            return appLaunches > launchesNeeded;
        }

        return false;
    }

}
