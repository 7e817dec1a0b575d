package com.norlelor.mycurrency.model.sync;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Interface for a class that broadcasts the result of a rates update.
 *<p/>
 *
 */

interface RatesUpdateListener {

   /**
    * errorMsg may be null, even when success is false.
    */
   void onRatesUpdated(LocalBroadcastManager lbm, boolean success, @Nullable String errorMsg);
}
