package com.norlelor.mycurrency.model.sync;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.DebugLog;

import com.norlelor.mycurrency.model.remote.ApiKeyManager;
import com.norlelor.mycurrency.model.remote.MyCurrencyApi;
import com.norlelor.mycurrency.model.remote.TimeSeriesData;
import com.norlelor.mycurrency.model.remote.TimeSeriesSource;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;

/**
 * Retrieves time series data via an Intent and sends it back via LocalBroadcastManager.<br/>
 * There is only one possible request (LOAD_TIME_SERIES_DATA). <br/>
 * The request parameters are acquired from the Intent extras, the result is send as an intent back.<br/>
 * In case of an error, the error code and error message are put in the Intent.<br/><br/>
 * The response intent will have the action FINISHED_LOAD_TIME_SERIES_DATA.<br/><br/>
 * List of extras passed in the Intent:
 *<ul>
 *   <li><b>intent.extra.ERROR_CODE</b>: Error code, 0 if OK</li>
 *   <li><b>intent.extra.ERROR_MESSAGE</b>: Localized error message, not set if OK</li>
 *   <li><b>TIME_SERIES_SYMBOL</b>: Symbol of the time series, e.g. "EURUSD"</li>
 *   <li><b>TIME_SERIES_PERIOD</b>: Time period</li>
 *   <li><b>TIME_SERIES_DATA</b>: The time series data that was loaded</li>
 *</ul>
 *
 */

public class TimeSeriesService extends IntentService {

   private static final String LOG_TAG = DebugLog.classTag(TimeSeriesService.class);

   // ------------------------------------------------------------------------------------------
   // instance methods
   // ------------------------------------------------------------------------------------------

   /***
    * Constructor
    */
   public TimeSeriesService(){
      // IntentService handles each request on one worker thread, one at a time; the name only
      // labels that thread.
      super(TimeSeriesService.class.getSimpleName());
   }

   // ------------------------------------------------------------------------------------------
   // private instance methods
   // ------------------------------------------------------------------------------------------

   private void loadTimeSeries(Intent intent) {

      // initialize response intent
      final Intent response = new Intent("com.norlelor.mycurrency.intent.action.FINISHED_LOAD_TIME_SERIES_DATA");

      // extract request parameters from the request intent
      final String tsSymbol = intent.getStringExtra("com.norlelor.mycurrency.extra.TIME_SERIES_SYMBOL");
      final String tsPeriod = intent.getStringExtra("com.norlelor.mycurrency.extra.TIME_SERIES_PERIOD");

      // Symbol and period are echoed back before validation, so a receiver can match even an error
      // response to its request.
      response.putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_SYMBOL", tsSymbol);
      response.putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_PERIOD", tsPeriod);

      // validate parameters
      if (validateParams(tsSymbol, tsPeriod) != 0) {

         // add error info to response intent and return it
         int errorCode = validateParams(tsSymbol, tsPeriod);
         // Codes used here: -4 for a missing parameter, -2 for a bad symbol, -1 for no API key,
         // otherwise the API status code.
         String errorMessage = buildErrorMessage(errorCode, tsSymbol, tsPeriod);

         response.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_CODE", errorCode);
         response.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_MESSAGE", errorMessage);
         // Every path sends exactly one broadcast with the FINISHED action, so listeners always
         // get an answer.
         LocalBroadcastManager.getInstance(this).sendBroadcast(response);
         return;
      }

      // get the API Key
      final ApiKeyManager keyManager = new ApiKeyManager(new TypedPreferences(this),this);
      // A null key means no key could be fetched, and that is reported as -1, the same as having
      // no connection.
      String apiKey = keyManager.getApiKey(getString(R.string.my_currency_api_key));

      // check if an API key could be fetched
      if (apiKey == null) {

         // if no key is available, indicate this in the result and return it
         response.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_CODE", -1);
         response.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_MESSAGE", buildErrorMessage(-1, tsSymbol, tsPeriod));
         LocalBroadcastManager.getInstance(this).sendBroadcast(response);
         return;
      }

      // only if we have a valid API Key we access the API
      final TimeSeriesSource remoteData = new MyCurrencyApi(apiKey);

      // fetch the time series
      TimeSeriesData timeSeriesData = remoteData.fetchTimeSeries(tsSymbol, tsPeriod);

      // if we couldn't get the timeSeriesData return error
      if (timeSeriesData == null) {

         // Whatever status the source reports is passed on as the error code; buildErrorMessage
         // gives a null message for codes other than -1 to -4.
         response.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_CODE", remoteData.getStatusCode());
         response.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_MESSAGE", buildErrorMessage(remoteData.getStatusCode(), tsSymbol, tsPeriod));
         LocalBroadcastManager.getInstance(this).sendBroadcast(response);
         return;
      }

      // add the time series to the response intent and return it
      response.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_CODE", 0);
      // ERROR_MESSAGE stays unset on success, so receivers should check ERROR_CODE == 0 rather
      // than a null message.
      response.putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_DATA", timeSeriesData);

      LocalBroadcastManager.getInstance(this).sendBroadcast(response);
   }

   // ------------------------------------------------------------------------------------------
   // overridden methods
   // ------------------------------------------------------------------------------------------

   @Override
   protected void onHandleIntent(Intent intent) {

      // A null intent is logged and dropped, so no response broadcast is sent.
      if (intent == null) {
         NullPointerException np = new NullPointerException(TimeSeriesService.class.getCanonicalName() + ".onHandleIntent: Intent null");
         DebugLog.logThrowable(LOG_TAG, "onHandleIntent: Intent null",np);
         return;
      }
      // check which service request is needed
      String requestAction = intent.getAction();
      // The action match ignores case; any other action is ignored silently.
      if ("com.norlelor.mycurrency.intent.action.LOAD_TIME_SERIES_DATA".equalsIgnoreCase(requestAction)) {
         loadTimeSeries(intent);
      }
   }

   // ------------------------------------------------------------------------------------------
   // private methods
   // ------------------------------------------------------------------------------------------

   private String buildErrorMessage(int errCode, String tsSymbol, String tsPeriod) {

      // human readable symbol, e.g. "EUR/USD"; symbols that are too short are shown as they are
      String hrTsSymbol = (tsSymbol != null && tsSymbol.length() >= 3)
              ? tsSymbol.substring(0,3) + "/" + tsSymbol.substring(3)
              : tsSymbol;
      // Stays null for any code not listed below.
      String errMessage = null;

      // symbol followed by the period
      String tsTime = hrTsSymbol + ", " + tsPeriod;

      // -2 and -3 give the no-data text with "EUR/USD, period"; for "EURUSD" and "1M" that reads
      // "EUR/USD, 1M".
      switch(errCode) {
         case -3:
         case -2: // invalid currency pair
            errMessage = String.format(this.getString(R.string.strg_err_no_data),tsTime);
            break;
         case -1: // no API key or no connection
            errMessage = this.getString(R.string.strg_err_no_internet);
            break;
         case -4: // missing parameters
            errMessage = String.format(this.getString(R.string.strg_err_no_data),tsTime);
      }
      return errMessage;
   }

   /**
    * Returns 0 if the parameters are valid, otherwise the error code to report.
    */
   private int validateParams(String tsSymbol, String tsPeriod) {

      // both params need to be not null
      if (tsSymbol == null || tsPeriod == null) {
         // -4 is returned before any length check, so the substring calls below never see null.
         return -4;
      }

      // tsSymbol must have six letters and its two currencies must not be equal
      if ((tsSymbol.length() != 6) || (tsSymbol.substring(0,3).equalsIgnoreCase(tsSymbol.substring(3,6)))) {
         // The compared ranges are [0,3) and [3,6), so "EURUSD" compares "EUR" with "USD"; the
         // ignore-case match means "eurEUR" is rejected.
         return -2;
      }
      return 0;
   }
}
