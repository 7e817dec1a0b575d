/*
 * Covers the app's start-up bookkeeping and its WorkManager jobs, with the servers started once
 * per class and the providers installed before each test by ServerBackedTest. It checks the stored
 * version and notification channel, and the launch count and sync service started in the
 * foreground. It also checks the background job scheduled on stop and its interval, which follows
 * the update-frequency preference. The widget's foreground job is checked when it succeeds and
 * when the server is down. Job state and interval are read through WorkManager by unique work name
 * and polled with idleUntil.
 */
package com.norlelor.mycurrency.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.norlelor.mycurrency.AppHost;
import com.norlelor.mycurrency.ServerBackedTest;
import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrency.model.remote.ApiKeyManager;
import com.norlelor.mycurrency.model.sync.BackgroundRatesSyncService;
import com.norlelor.mycurrency.model.sync.ForegroundRatesSyncService;
import com.norlelor.mycurrency.widget.WidgetProvider;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LifecycleAndWorkerTest extends ServerBackedTest {

    /**
     * The application context is shared with the app, so its preferences and system services are
     * what the app sees.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the state of the first work registered under the name, or null when none is. Checked
     * exceptions become AssertionError so the method can sit inside idleUntil lambdas.
     */
    private static WorkInfo.State state(String uniqueName) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosForUniqueWork(uniqueName).get();
            return infos.isEmpty() ? null : infos.get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the job's repeat interval from its stored WorkSpec. get(0) throws when no work is
     * registered under the name.
     */
    private static long intervalMillis(String uniqueName) throws Exception {
        WorkInfo info = WorkManager.getInstance().getWorkInfosForUniqueWork(uniqueName).get().get(0);
        // the work database is not read on the main thread
        return Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance().getWorkDatabase()
                .workSpecDao().getWorkSpec(info.getId().toString()).intervalDuration).get();
    }

    @Test
    public void firstStartStoresTheVersionAndTheNotificationChannel() {
        // The app stores its version code on first start, 107 here.
        assertEquals(107, new TypedPreferences(context).getInt(R.string.prefs_app_version, 0));
        assertNotNull(context.getSystemService(NotificationManager.class)
                .getNotificationChannel(context.getString(R.string.app_name)));
    }

    @Test
    public void foregroundCountsALaunchAndBackgroundSchedulesTheJob() throws Exception {
        ActivityController<MainActivity> main = AppHost.launch(MainActivity.class);
        ShadowLooper.idleMainLooper();
        // One foreground start counts as exactly one launch.
        assertEquals(1L, new TypedPreferences(context).getLong(R.string.prefs_app_launches, 0L));
        // rates were never updated, so the sync starts with the app
        assertNotNull(AppHost.startedService(ForegroundRatesSyncService.class));

        // Pausing and stopping the activity sends the app to the background, where the periodic
        // job is scheduled.
        main.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.idleUntil(() -> state("rates_background_update_job") == WorkInfo.State.ENQUEUED);
        // auto update at the default hourly frequency runs the background job every 8 hours
        assertEquals(TimeUnit.HOURS.toMillis(8), intervalMillis("rates_background_update_job"));

        // commit() writes synchronously, so the rescheduling below already reads "1d".
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefs_update_frequency", "1d").commit();
        BackgroundRatesSyncService.scheduleBackgroundUpdate(context);
        // The replaced work may not be readable for a moment, so exceptions count as "not yet" and
        // polling goes on.
        AppHost.idleUntil(() -> {
            try {
                return intervalMillis("rates_background_update_job") == TimeUnit.DAYS.toMillis(1);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void widgetRunUpdatesRatesAndReschedulesTheBackgroundJob() {
        // a background job left from an earlier test is cancelled: only the widget run enqueues it again
        WorkManager.getInstance().cancelUniqueWork("rates_background_update_job");
        AppHost.idleUntil(() -> state("rates_background_update_job") != WorkInfo.State.ENQUEUED);
        // Enqueues the widget's one-off rates job, which first has to succeed before the
        // background job is queued again.
        BackgroundRatesSyncService.scheduleForegroundUpdate();
        AppHost.idleUntil(() -> state("rates_app_widget_foreground_update_job") == WorkInfo.State.SUCCEEDED);
        // The EUR rate now stored is the one the server returned.
        assertEquals(0.919391, AppHost.rate("EUR"), 1e-9);
        AppHost.idleUntil(() -> state("rates_background_update_job") == WorkInfo.State.ENQUEUED);
        boolean widgetTold = false;
        // The broadcast must both carry the finished-update action and be addressed to
        // WidgetProvider.
        for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            widgetTold |= "com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE".equals(sent.getAction())
                    && WidgetProvider.class.getName().equals(sent.getComponent().getClassName());
        }
        assertTrue(widgetTold);

        // Clearing the cached key forces the next run to request one. With the server down that
        // request fails, and so does the job.
        ReflectionHelpers.setStaticField(ApiKeyManager.class, "cachedApiKey", null);
        AppHost.withServerDown(() -> {
            BackgroundRatesSyncService.scheduleForegroundUpdate();
            AppHost.idleUntil(() -> state("rates_app_widget_foreground_update_job") == WorkInfo.State.FAILED);
        });
    }
}
