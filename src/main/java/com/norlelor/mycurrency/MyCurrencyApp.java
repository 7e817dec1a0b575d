/*
 * Sets up the whole process once in onCreate: a silent notification channel on Android 8.0+,
 * Firebase, Crashlytics through Fabric, a preference migration, the MoPub and AdMob SDKs, and a
 * promo-status analytics property. The application also registers itself with
 * ProcessLifecycleOwner, so onStart and onStop fire when the process as a whole enters or leaves
 * the foreground rather than per activity. Each foreground entry bumps a launch counter that
 * SplashScreenActivity later compares against a Remote Config threshold, and may start the
 * foreground rates sync. Leaving the foreground schedules the background rates update instead.
 */
package com.norlelor.mycurrency;

import static app.util.DebugLog.classTag;
import static app.util.DebugLog.logDebug;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.norlelor.mycurrency.currency.AppVersionMigrator;
import com.norlelor.mycurrency.model.sync.BackgroundRatesSyncService;
import com.norlelor.mycurrency.model.sync.ForegroundRatesSyncService;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;

import app.promo.PromoCodeChecker;
import app.util.TimeAndDeviceUtil;
import io.fabric.sdk.android.Fabric;

public class MyCurrencyApp extends Application implements DefaultLifecycleObserver {
    private static final String TAG = classTag(MyCurrencyApp.class);

    static {
        // Runs once when the class loads, before onCreate and any activity, so AppCompat can load
        // vector drawables from resources everywhere.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Returns true only when the connectivity service exists and the active network is both
     * available and connected; a missing service or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return (activeNetworkInfo != null) && (activeNetworkInfo.isAvailable()) &&
                    (activeNetworkInfo.isConnected());
        }
        return false;
    }

    @Override
    public void onStop(LifecycleOwner lifecycleOwner) {
        // Called by ProcessLifecycleOwner once no activity of the process is started any more, not
        // when a single activity stops.
        logDebug(TAG, "onMoveToBackground: APP is moving to background!");

        BackgroundRatesSyncService.scheduleBackgroundUpdate(this);
    }

    @Override
    public void onStart(LifecycleOwner lifecycleOwner) {
        logDebug(TAG, "onMoveToForeground: APP is back to foreground!");

        // The counter goes up on every return to the foreground, not only on cold starts; an
        // absent value counts as 0, so the first foreground entry stores 1.
        TypedPreferences prefs = new TypedPreferences(this);
        // 紀錄APP獲得焦點次數
        prefs.setLong(R.string.prefs_app_launches,
                prefs.getLong(R.string.prefs_app_launches, 0L) + 1);

        startRatesSyncIfNeeded();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Android 8.0（API 26) 版開始，所有的推播（Notification）都需要透過指定 channel 的方式進行推播
        // 必須替通知建立頻道, 如此才能顯示通知在狀況列
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // 檢查android版本是否為8.0以上(API 26)
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The channel id is the app_name string, so any notification posted on Android 8.0+
            // must use that same string as its channel id to be shown.
            String CHANNEL_ID = getString(R.string.app_name);       // The id of the channel.
            CharSequence name = CHANNEL_ID;                         // The user-visible name of the channel.

            // CHANNEL_ID 的等級: IMPORTANCE_DEFAULT 為有聲亮; IMPORTANCE_LOW 為不聲不響無狀況列; IMPORTANCE_HIGH 為有聲亮頭
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(CHANNEL_ID);

            // 因無法直接關閉通知聲音, 故利用移除聲音來把通知聲音關閉
            mChannel.setSound(null, null);

            // Safe to run on every start: if a channel with this id already exists it is kept, and
            // its sound and importance are not changed by later calls, so edits to the settings
            // above only take effect for a new channel.
            notificationManager.createNotificationChannel(mChannel);
        }

        // FirebaseApp若為空時, 須建立 FirebaseApp instance
        FirebaseApp.initializeApp(this);

        // Crashlytics is set up with its core explicitly enabled, so crash reporting is on for
        // every build.
        Fabric.with(this, new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build()).build());

        // 升級app後的必要之更新
        new AppVersionMigrator(new TypedPreferences(this)).migrate(this);

        // The ProcessLifecycleOwner provides lifecycle for the whole application process.
        // 判斷APP在前景或背景
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // 記得放入MoPub後台的 Ad Unit ID
        MoPub.initializeSdk(this, new SdkConfiguration.Builder("YOUR_AD_UNIT_ID").build(), null);

        // AdMob initialization
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // Example: a promo status of 1 is stored as the user property "promo_premium" = "1".
        long promoStatus = PromoCodeChecker.loadPromoStatus(this);
        FirebaseAnalytics.getInstance(this).setUserProperty("promo_premium", String.valueOf(promoStatus));
    }

    /**
     * Starts the foreground sync if refresh-on-start is set, or if auto-update is set and the next
     * update is due. Example: auto-update on, refresh-on-start off, secondsUntilUpdate = -30
     * starts it; secondsUntilUpdate = 120 does not.
     */
    private void startRatesSyncIfNeeded() {
        TypedPreferences prefs = new TypedPreferences(this);
        boolean isAutoUpdateEnabled = prefs.getBoolean(R.string.prefs_autoupdate,
                R.bool.prefs_autoupdate_default);
        boolean shouldRefreshOnStart = prefs.getBoolean(R.string.prefs_refresh_on_start,
                R.bool.prefs_refresh_on_start_default);
        // The long result is narrowed to int; only its sign matters to the check below.
        int secondsUntilUpdate = (int) TimeAndDeviceUtil.getSecondsUntilUpdate(
                prefs.getString(R.string.prefs_update_frequency, R.string.update_interval_1d), this);

        if (shouldRefreshOnStart || (isAutoUpdateEnabled && secondsUntilUpdate <= 0)) {
            Intent i = new Intent(this, ForegroundRatesSyncService.class);
            // From Android 8.0 a service started while the app may be in the background needs
            // startForegroundService, and that service must then call startForeground soon or the
            // system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            } else {
                startService(i);
            }
        }
    }

    /**
     * The remaining observer callbacks only forward to the interface defaults; onStart and onStop
     * are the only ones that react to process changes.
     */
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

}
