package com.norlelor.mycurrency.model.sync;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Utility class that assembles the Intent for broadcasting the RatesUpdate intent and sends it up.
 *
 *
 */
public final class RatesUpdateBroadcaster {

   /***
    * Broadcasts an intent with information about a RatesUpdate.
    *
    * @param sender Sender that conducted the update
    * @param lbm The LocalBroadcastManager used to send the intent
    * @param success True if the update was OK
    * @param localizedErrorMsg If success == false, this contains the localized error message
    */

   public static void broadcastRatesUpdate(@NonNull RatesUpdateListener sender, @NonNull LocalBroadcastManager lbm, boolean success, @Nullable String localizedErrorMsg) {

      // Receivers tell updaters apart by the SENDER extra, which holds the sender's full class
      // name.
      final Intent intent = new Intent("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE");
      intent.putExtra("com.norlelor.mycurrency.intent.extra.SENDER",sender.getClass().getName());
      intent.putExtra("com.norlelor.mycurrency.intent.extra.SUCCESS",success);

      // The error text is only attached on failure; on success it is dropped even when it is
      // non-null.
      if (!success && localizedErrorMsg != null) {
         intent.putExtra("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG",localizedErrorMsg);
      }
      lbm.sendBroadcast(intent);
   }
}
