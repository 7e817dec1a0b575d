package com.norlelor.mycurrency.model.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import app.util.DebugLog;

import com.norlelor.mycurrency.model.database.CurrencyDBContract;
import com.norlelor.mycurrency.model.remote.ApiKeyManager;
import com.norlelor.mycurrency.model.remote.MyCurrencyApi;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Contains the task of updating the rates and to store them in the database
 *
 *
 */

public class RatesUpdater {

   private static final String TAG = DebugLog.classTag(RatesUpdater.class);

   /**
    * Emptied at the start of each update, so entries from a previous run are never written again.
    */
   private final Map<String, Double> rates = new HashMap<>();

   private final Context context;

   /**
    * Holds the outcome of the last update only; it is reset to null on success.
    */
   private String errorMessage = null;

   public RatesUpdater(@NonNull final Context context) {
      this.context = context;
   }

   // ---------------------------------------------------------------------------------------
   // public instance methods
   // ---------------------------------------------------------------------------------------

   /***
    * Returns the error message in case of an update error.
    *
    * @return The error message or null if no error occurred
    */
   public String getErrorMessage() {
      return errorMessage;
   }

   /**
    * Updates the rates in the database. It fetches the rates from the MyCurrency API and if it succeeds
    * updates the rates information in the database.
    * It also updates the 'lastUpdate' info in the shared preferences.<br/>
    * @see ApiKeyManager
    * @see MyCurrencyApi
    *
    * @return True if the update operation was successful and the database has been updated. False otherwise
    */

   public boolean update() {

      // just to make sure
      rates.clear();

      // Without a key the API is never called, and the failure is reported as a connection error.
      final ApiKeyManager keyManager = new ApiKeyManager(new TypedPreferences(context), context);

      String apiKey = keyManager.getApiKey(context.getString(R.string.my_currency_api_key));

      // check if an API key could be fetched
      if (apiKey == null) {
         errorMessage = context.getString(R.string.strg_connection_error);
         return false;
      }

      // Every failure path below uses the same connection error text, whatever the cause.
      final MyCurrencyApi api = new MyCurrencyApi(apiKey);

      // use it to load the rates
      Map<String, Double> myRates = api.fetchRates();

      // if the update failed set an error message and finish unsuccessfully
      if (myRates == null) {
         errorMessage = context.getString(R.string.strg_connection_error);
         return false;
      }

      // if this succeeded, write the data to the database
      rates.putAll(myRates);
      // One update per currency code; codes without a matching row change nothing.
      Set<Map.Entry<String, Double>> rateSet = rates.entrySet();
      // Create an array of batch operations to update the database. The batch operations
      // need to be supplied to the ContentProvider using ContentResolver.applyBatch().
      ArrayList<ContentProviderOperation> ops = new ArrayList<>(rateSet.size());
      for (Map.Entry<String, Double> item : rateSet) {

         ContentProviderOperation op = ContentProviderOperation.newUpdate(CurrencyDBContract.ExchangeRateEntry.buildExchangeRateUpdateUri())
                 .withSelection("currency_code = ?", new String[]{item.getKey()})
                 .withValue("rate", item.getValue())
                 .build();
         ops.add(op);
      }
      // update the database with that data
      try {
         // The authority string must match the provider that serves the exchange rate URI, or the
         // batch fails.
         context.getContentResolver().applyBatch("com.norlelor.mycurrencylite",ops);
      } catch (RemoteException | OperationApplicationException oae) {

         // If the update failed set an error message and finish unsuccessfully.
         errorMessage = context.getString(R.string.strg_connection_error);
         return false;
      }

      // also update the 'last update' timestamp in the settings file
      final TypedPreferences settings = new TypedPreferences(context);
      // The timestamp is only written after the batch has been applied.
      settings.setLong(R.string.prefs_last_update, System.currentTimeMillis());

      errorMessage = null;
      DebugLog.logDebug(TAG, "updateRates(): finished with success");
      return true;
   }
}
