/*
 * Handles two promo-code actions on the IntentService worker thread and answers each with a local
 * broadcast whose sender extra is this class's log tag. A license check passes the account extra
 * to PromoCodeChecker.checkLicense and broadcasts the returned value as the license extra. A
 * redeem passes the code and account to redeemPromoCode. Intents with any other action send
 * nothing.
 */
package com.norlelor.mycurrency.model.sync;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.promo.PromoCodeChecker;
import app.util.DebugLog;

public class LicenseSyncService extends IntentService {
    private static final String logTag = DebugLog.classTag(LicenseSyncService.class);

    public LicenseSyncService() {
        super("SyncService");
    }

    private void handleLicenseCheck(Intent intent) {
        // Without extras or without an account extra, the checker is not called and -1 is
        // broadcast as the license value.
        String accountName = null;
        if (intent.getExtras() != null) {
            accountName = intent.getExtras().getString("com.norlelor.mycurrency.intent.extra.PROMO_CODE_ACCOUNT");
        }

        Intent broadcastIntent = new Intent("com.norlelor.mycurrency.intent.action.FINISHED_LICENSE_UPDATE");
        broadcastIntent.putExtra("com.norlelor.mycurrency.intent.extra.SENDER", logTag);
        broadcastIntent.putExtra("com.norlelor.mycurrency.intent.extra.PROMO_CODE_LICENSE",
                (accountName != null) ? new PromoCodeChecker(this).checkLicense(accountName) : -1L);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void handleRedeemPromoCode(Intent intent) {
        Bundle extras = intent.getExtras();
        long remainingFreeTrialMillis = -1;
        Intent finishIntent = new Intent("com.norlelor.mycurrency.intent.action.FINISHED_REDEEM_PROMO_CODE");
        finishIntent.putExtra("com.norlelor.mycurrency.intent.extra.SENDER", logTag);
        // A missing code yields SUCCESS false, a fixed English error message and -1 as the license
        // value. Otherwise SUCCESS is true whatever the checker returns, and its returned value is
        // broadcast as the license.
        if (extras == null || extras.isEmpty() || !extras.containsKey("com.norlelor.mycurrency.intent.extra.PROMO_CODE")) {
            finishIntent.putExtra("com.norlelor.mycurrency.intent.extra.SUCCESS", false);
            finishIntent.putExtra("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG", "No code was entered!");
        } else {
            remainingFreeTrialMillis = new PromoCodeChecker(this).redeemPromoCode(
                    extras.getString("com.norlelor.mycurrency.intent.extra.PROMO_CODE"),
                    extras.getString("com.norlelor.mycurrency.intent.extra.PROMO_CODE_ACCOUNT"));
            finishIntent.putExtra("com.norlelor.mycurrency.intent.extra.SUCCESS", true);
        }
        finishIntent.putExtra("com.norlelor.mycurrency.intent.extra.PROMO_CODE_LICENSE", remainingFreeTrialMillis);
        LocalBroadcastManager.getInstance(this).sendBroadcast(finishIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.norlelor.mycurrency.intent.action.REDEEM_PROMO_CODE".equals(action)) {
            handleRedeemPromoCode(intent);
        } else if ("com.norlelor.mycurrency.intent.action.START_LICENSE_CHECK".equals(action)) {
            handleLicenseCheck(intent);
        }
    }
}
