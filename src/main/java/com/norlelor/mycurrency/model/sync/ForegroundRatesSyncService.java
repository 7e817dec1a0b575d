/*
 * Runs one exchange-rate update per intent as a foreground service. It raises an ongoing
 * notification, broadcasts START_RATES_UPDATE locally and runs RatesUpdater synchronously. It then
 * reports the outcome through RatesUpdateBroadcaster before removing the notification. The static
 * updating flag, read through isRunning(), is true from the start of onHandleIntent until just
 * before the result broadcast.
 */
package com.norlelor.mycurrency.model.sync;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norlelor.mycurrencylite.R;

public class ForegroundRatesSyncService extends IntentService implements RatesUpdateListener {
    private static volatile boolean updating = false;

    public ForegroundRatesSyncService() {
        super(ForegroundRatesSyncService.class.getSimpleName());
    }

    public static boolean isRunning() {
        return updating;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        updating = true;

        // Run in the foreground while the update is running
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                getString(R.string.app_name));
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.updating_rates));
        builder.setSmallIcon(android.R.drawable.stat_notify_sync);
        startForeground(2410, builder.build());

        // Notify local listeners that an update started
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE"));

        RatesUpdater ratesUpdater = new RatesUpdater(this);
        boolean success = ratesUpdater.update();

        // Cleared before the result broadcast, so listeners that check isRunning() on receipt
        // already see false.
        updating = false;
        onRatesUpdated(LocalBroadcastManager.getInstance(this), success, ratesUpdater.getErrorMessage());

        // stopForeground(true) also removes the ongoing notification.
        stopForeground(true);
    }

    @Override
    public void onRatesUpdated(LocalBroadcastManager lbm, boolean success, String error) {
        RatesUpdateBroadcaster.broadcastRatesUpdate(this, lbm, success, error);
    }
}
