/*
 * Runs exchange-rate updates through WorkManager, either as a unique periodic job or as a unique
 * one-time job requested for the widget. The periodic job's period and constraints come from the
 * auto-update preferences. Both kinds of request run doWork, which refreshes remote config only
 * for the periodic tag and then hands off to handleRatesUpdate. That method broadcasts a start
 * action, runs RatesUpdater synchronously, and reports the result to local listeners through
 * RatesUpdateBroadcaster and to the widget provider. On success after a one-time run it enqueues
 * the periodic job again, and the static updating flag is exposed to callers through isRunning().
 */
package com.norlelor.mycurrency.model.sync;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norlelor.mycurrency.widget.WidgetProvider;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;
import app.util.DebugLog;

import java.util.concurrent.TimeUnit;

public class BackgroundRatesSyncService extends Worker implements RatesUpdateListener {
    private static final String logTag = DebugLog.classTag(BackgroundRatesSyncService.class);
    /**
     * Process-wide flag read through isRunning(); it is true only while handleRatesUpdate runs,
     * so another process or a killed worker leaves it stale.
     */
    private static volatile boolean updating = false;

    public BackgroundRatesSyncService(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Maps a preference string to a repeat period and flex window by comparing it,
     * case-insensitively, with each interval resource in turn; for example the 1h entry yields a
     * 3600 s period whose run may fall in its last 300 s. A string that matches none of them falls
     * through to one week with two hours of flex.
     */
    private static PeriodicWorkRequest periodicRequestForInterval(Context context, String interval) {
        // Repeat and flex intervals, in seconds
        long repeatInterval, flexInterval;
        if (interval.equalsIgnoreCase(context.getString(R.string.update_interval_1min))) {
            repeatInterval = 60;
            flexInterval = 10;
        } else if (interval.equalsIgnoreCase(context.getString(R.string.update_interval_5min))) {
            repeatInterval = 300;
            flexInterval = 30;
        } else if (interval.equalsIgnoreCase(context.getString(R.string.update_interval_15min))) {
            repeatInterval = 900;
            flexInterval = 60;
        } else if (interval.equalsIgnoreCase(context.getString(R.string.update_interval_1h))) {
            repeatInterval = 3600;
            flexInterval = 300;
        } else if (interval.equalsIgnoreCase(context.getString(R.string.update_interval_1d))) {
            repeatInterval = 86400;
            flexInterval = 3600;
        } else {
            repeatInterval = 604800;
            flexInterval = 7200;
        }

        return buildPeriodicRequest(context, repeatInterval, flexInterval);
    }

    /**
     * Picks the periodic request from two preferences: auto-update on with the daily interval uses
     * the daily mapping (86400 s, 3600 s flex), auto-update on with any other interval uses 8
     * hours, and auto-update off uses one week. In that last case buildConstraints also adds a
     * charging requirement.
     */
    public static void scheduleBackgroundUpdate(Context context) {
        TypedPreferences tp = new TypedPreferences(context);

        PeriodicWorkRequest workRequest;

        boolean isAutoUpdateEnabled = tp.getBoolean(R.string.prefs_autoupdate, R.bool.prefs_autoupdate_default);
        String updateInterval = tp.getString(R.string.prefs_update_frequency, R.string.prefs_update_frequency_default);
        if (isAutoUpdateEnabled && context.getString(R.string.update_interval_1d)
                .equalsIgnoreCase(updateInterval)) {
            workRequest = periodicRequestForInterval(context, updateInterval);
        } else {
            if (isAutoUpdateEnabled) {
                // 8 hours with 1 hour of flex
                workRequest = buildPeriodicRequest(context, 8 * 3600, 3600);
            } else {
                // 1 week with 2 hours of flex when auto update is off
                workRequest = buildPeriodicRequest(context, 7 * 24 * 3600, 2 * 3600);
            }
        }

        // pruneWork clears WorkManager's records of finished work before the new job is enqueued.
        WorkManager.getInstance().pruneWork();
        DebugLog.logDebug(logTag, "scheduleAppBackgroundUpdateJob: " + workRequest.toString());
        // REPLACE under this fixed unique name cancels any periodic job already scheduled, so
        // calling this after a preference change leaves a single periodic job under that name.
        WorkManager.getInstance().enqueueUniquePeriodicWork("rates_background_update_job",
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest);
    }

    /**
     * Does the update work for both request kinds on WorkManager's background thread;
     * RatesUpdater.update() runs synchronously and its boolean decides the returned Result.
     */
    private ListenableWorker.Result handleRatesUpdate() {
        // Notify the widgets and local listeners that an update started
        DebugLog.logDebug(logTag, "handleRatesUpdate()");
        Context appContext = getApplicationContext();
        Intent startBroadcastIntent = new Intent(appContext, WidgetProvider.class);
        startBroadcastIntent.setAction("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE");
        // The same start intent goes to in-process receivers through LocalBroadcastManager and,
        // through the context, as a normal broadcast whose component is set to WidgetProvider.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(startBroadcastIntent);
        getApplicationContext().sendBroadcast(startBroadcastIntent);

        // Set only after the start broadcasts, so a listener reacting to START_RATES_UPDATE may
        // still read isRunning() as false.
        updating = true;

        RatesUpdater ratesUpdater = new RatesUpdater(appContext);

        boolean updateSuccessful = ratesUpdater.update();

        // To notify local listeners
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
        // Local listeners learn the outcome here, together with the updater's error message; the
        // finish intent below only reaches the widget provider.
        onRatesUpdated(broadcastManager, updateSuccessful, ratesUpdater.getErrorMessage());

        // To notify the widgets
        Intent finishBroadcastIntent = new Intent(appContext, WidgetProvider.class);
        finishBroadcastIntent.setAction("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE");
        getApplicationContext().sendBroadcast(finishBroadcastIntent);

        updating = false;
        // A failed update returns failure rather than a retry, so a periodic job waits for its
        // next period and a one-time job ends without re-enqueueing the periodic one.
        if (updateSuccessful) {
            /* Ran as the one-time foreground job? Schedule the periodic background job again */
            if (getTags().contains("rates_app_widget_foreground_update_job"))
                scheduleBackgroundUpdate(appContext);

            return ListenableWorker.Result.success();
        } else {
            return ListenableWorker.Result.failure();
        }
    }

    public static boolean isRunning() {
        return updating;
    }

    /**
     * Enqueues an immediate one-time run tagged with the foreground name, which is the tag
     * handleRatesUpdate checks before rescheduling the periodic job after a successful run.
     * REPLACE under the same unique name drops a pending request in favour of this one.
     */
    public static void scheduleForegroundUpdate() {
        /* Call up a one time work request */
        OneTimeWorkRequest.Builder workRequest = new OneTimeWorkRequest.Builder(BackgroundRatesSyncService.class);
        workRequest.setInitialDelay(0, TimeUnit.MILLISECONDS);
        workRequest.addTag("rates_app_widget_foreground_update_job");
        WorkManager.getInstance().
                enqueueUniqueWork("rates_app_widget_foreground_update_job",
                        ExistingWorkPolicy.REPLACE,
                        workRequest.build());
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Only requests built by buildPeriodicRequest carry this tag, so a one-time foreground run
        // skips the remote config refresh.
        if (getTags().contains("rates_background_update_job")) {
            FirebaseRemoteConfig firebaseRemoteConfig = null;
            try {
                // getInstance() throws IllegalStateException when the default FirebaseApp has not
                // been set up in this process, so the app is initialized and the lookup is tried
                // once more. A second failure is logged and the refresh is skipped.
                firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            } catch (IllegalStateException e) {
                FirebaseApp.initializeApp(getApplicationContext());
                try {
                    firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                } catch (IllegalStateException e2) {
                    Crashlytics.log("Cannot initialize a FirebaseRemoteConfig instance in Service");
                    Crashlytics.logException(e2);
                }
            }
            if (firebaseRemoteConfig != null) {
                // Seconds elapsed since the remote config timestamp
                long elapsed = (System.currentTimeMillis() - firebaseRemoteConfig.getInfo().getFetchTimeMillis()) / 1000;
                // Older than one day
                if (elapsed > (24 * 60 * 60)) {
                    firebaseRemoteConfig.fetchAndActivate();
                }
            }
        }

        return handleRatesUpdate();
    }

    /**
     * Both intervals are in seconds, and the fixed tag added here is the one doWork uses to
     * recognize a periodic run. The constraints read the auto-update preference at build time, so
     * a preference change takes effect only when the request is rebuilt and re-enqueued.
     */
    private static PeriodicWorkRequest buildPeriodicRequest(Context context, long period, long flexInterval) {
        PeriodicWorkRequest.Builder workRequest = new PeriodicWorkRequest.Builder(BackgroundRatesSyncService.class,
                period, TimeUnit.SECONDS, flexInterval, TimeUnit.SECONDS);
        workRequest.setConstraints(buildConstraints(context));
        workRequest.addTag("rates_background_update_job");

        return workRequest.build();
    }

    private static Constraints buildConstraints(Context context) {
        TypedPreferences tp = new TypedPreferences(context);
        boolean isAutoUpdateEnabled = tp.getBoolean(R.string.prefs_autoupdate, R.bool.prefs_autoupdate_default);

        Constraints.Builder builder = new Constraints.Builder();

        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        // A connected network is always required; with auto-update off the job also waits for
        // charging.
        if (!isAutoUpdateEnabled) {
            builder.setRequiresCharging(true);
        }

        return builder.build();
    }

    /**
     * Delegates to RatesUpdateBroadcaster with this worker as the context, the same path
     * ForegroundRatesSyncService uses.
     */
    @Override
    public void onRatesUpdated(LocalBroadcastManager lbm, boolean success, String error) {
        RatesUpdateBroadcaster.broadcastRatesUpdate(this, lbm, success, error);
    }
}
