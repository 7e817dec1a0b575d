/*
 * Keeps the local currency table, reached through a content provider, in line with the remote
 * currency list, and can reinstall a fixed set of currencies from bundled raw data. onHandleIntent
 * handles one intent at a time on the IntentService worker thread. The upgrade action runs first
 * without needing a network; then a missing network ends the call with a failure result, and the
 * sync action diffs remote against stored currencies into update, insert and delete batches. Every
 * exit of syncCurrencies, and the no-network exit, reports through sendSyncResult as one local
 * FINISHED_SYNC_CURRENCIES broadcast. The last-sync preference, shared by both paths, decides
 * whether a sync or an upgrade does any work.
 */
package com.norlelor.mycurrency.model.sync;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.norlelor.mycurrency.MyCurrencyApp;
import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.currency.parser.CurrencyJsonParser;
import com.norlelor.mycurrency.currency.parser.RatesTextParser;
import com.norlelor.mycurrency.currency.parser.StreamReader;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.CurrencyEntry;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.ExchangeRateEntry;
import com.norlelor.mycurrency.model.remote.ApiKeyManager;
import com.norlelor.mycurrency.model.remote.MyCurrencyApi;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;
import app.util.CurrencyFlags;
import app.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrencySyncService extends IntentService {
    private static final String logTag = DebugLog.classTag(CurrencySyncService.class);

    public CurrencySyncService() {
        super(CurrencySyncService.class.getSimpleName());
    }

    /**
     * Reads the default last-sync time from a string resource; if the text does not parse as a
     * long, the error is logged and 0 is returned.
     */
    public static long readDefaultLastSyncTime(Context context) {
        long date = 0;
        try {
            date = Long.parseLong(context.getString(R.string.prefs_last_currency_sync_default));
        } catch (NumberFormatException e) {
            Crashlytics.log("CurrencySyncService: Error reading default last currency sync timestamp");
            Crashlytics.logException(e);
        }
        return date;
    }

    /**
     * For each currency no longer offered remotely, emits a delete by its database id. When that
     * currency was the base one, an update making USD the base and a favorite is placed just
     * before its delete, so a base currency is assigned in the same batch.
     */
    private List<ContentProviderOperation> buildRemovalOperations(List<Currency> removedCurrencies) {
        List<ContentProviderOperation> operations = new ArrayList<>(removedCurrencies.size());
        for (Currency currency : removedCurrencies) {
            // The removed currency was the base one: make USD the base currency.
            if (currency.isBaseCurrency) {
                operations.add(ContentProviderOperation.newUpdate(CurrencyEntry.CONTENT_URI)
                        .withSelection(
                                "code = ?",
                                new String[]{"USD"})
                        .withValue("is_base_currency", 1)
                        // Also set it as starred
                        .withValue("is_favorite", 1)
                        .build());
            }
            operations.add(ContentProviderOperation.newDelete(CurrencyEntry.buildCurrencyUri(currency.getDbId()))
                    .build());
        }
        return operations;
    }

    /**
     * Updates match rows by currency code, not by database id, and overwrite only the name and the
     * metal, obsolete and virtual flags, so base and favorite choices stay as stored.
     */
    private List<ContentProviderOperation> buildUpdateOperations(List<Currency> pendingUpdates) {
        List<ContentProviderOperation> operations = new ArrayList<>(pendingUpdates.size());
        for (Currency currency : pendingUpdates) {
            operations.add(ContentProviderOperation.newUpdate(CurrencyEntry.CONTENT_URI)
                    .withSelection(
                            "code = ?",
                            new String[]{currency.getCode()})
                    .withValue("name", currency.name)
                    .withValue("is_metal", currency.isMetal)
                    .withValue("is_obsolete", currency.isObsolete)
                    .withValue("is_virtual", currency.isVirtual)
                    .build());
        }
        return operations;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        // The upgrade check runs before the network test because it reads only bundled resources;
        // on an offline device an upgrade intent still ends with the failure broadcast below.
        if ("com.norlelor.mycurrency.intent.action.UPGRADE_TO_DEFAULT_STATE".equals(action)) {
            upgradeToDefaultState();
        }

        if (!MyCurrencyApp.isNetworkAvailable(this)) {
            sendSyncResult(false, getString(R.string.strg_err_no_internet));
            return;
        }

        if ("com.norlelor.mycurrency.intent.action.SYNC_CURRENCIES".equals(action)) {
            syncCurrencies();
        }
    }

    /**
     * In-Sync update of currencies (fetch, insert/update/delete and commit)
     * Assumes synchronous operation
     *
     * @see IntentService#onHandleIntent(Intent)
     */
    private void syncCurrencies() {
        // Without an API key for this name the sync stops before any network call and reports the
        // connection error.
        String apiKeyName = getString(R.string.my_currency_api_key);
        ApiKeyManager apiKeyManager = new ApiKeyManager(new TypedPreferences(this), this);
        String apiKey = apiKeyManager.getApiKey(apiKeyName);

        if (apiKey == null) {
            sendSyncResult(false, getResources().getString(R.string.strg_connection_error));
            return;
        }

        MyCurrencyApi api = new MyCurrencyApi(apiKey);
        List<Currency> remoteCurrencies = api.fetchCurrencies();

        if (remoteCurrencies == null) {
            sendSyncResult(false, getString(R.string.strg_connection_error));
            return;
        }

        TypedPreferences tp = new TypedPreferences(this);
        // After a successful sync this preference holds the value getMaxAgeMillis reported, so a
        // fetch that reports the same or a smaller value is treated as already applied and no
        // database work is done.
        long lastSync = tp.getLong(R.string.prefs_last_currency_sync, readDefaultLastSyncTime(this));
        if (lastSync >= api.getMaxAgeMillis()) {
            // Currencies are already up to date
            sendSyncResult(true, null);
            return;
        }

        // QUERY
        String[] PROJECTION = new String[]{
                "_id",
                "code",
                "is_base_currency"
        };
        Cursor cursor = getContentResolver().query(
                CurrencyEntry.CONTENT_URI,
                PROJECTION,
                null, null, null);

        // An empty or null cursor ends the sync with a failure result.
        if (cursor == null || !cursor.moveToFirst()) {
            DebugLog.logError(logTag,
                    "handleCurrenciesSync: No currencies fetched from database");
            if (cursor != null) cursor.close();
            sendSyncResult(false, getString(R.string.error_database));
            return;
        }

        // Map existing currencies
        Map<String, Currency> existingCurrencies = new HashMap<>(cursor.getCount());
        // Column indices 0, 1 and 2 follow the PROJECTION order: _id, code, is_base_currency.
        for (int i = 0; i < cursor.getCount(); i++) {
            String code = cursor.getString(1);
            Currency currency = new Currency(cursor.getLong(0), code);
            currency.isBaseCurrency = cursor.getInt(2) != 0;
            existingCurrencies.put(code, currency);
            cursor.moveToNext();
        }
        cursor.close();

        List<Currency> pendingInserts = new ArrayList<>();
        List<Currency> pendingUpdates = new ArrayList<>();
        // Compare fetched vs existing
        for (Currency currency : remoteCurrencies) {
            // Example: stored USD, EUR and XYZ against remote USD, EUR and GBP give updates for
            // USD and EUR and an insert for GBP, while XYZ stays in the map and is removed.
            if (existingCurrencies.containsKey(currency.getCode())) {
                // Update
                pendingUpdates.add(currency);
                // Whatever is left will be removed
                existingCurrencies.remove(currency.getCode());
            } else {
                // Insert
                pendingInserts.add(currency);
            }
        }
        // Whatever is left is no longer offered remotely
        List<Currency> pendingRemoves = new ArrayList<>(existingCurrencies.values());
        // Fetch rates
        Map<String, Double> rates = api.fetchRates();
        // Rates are fetched after the diff but before any write, so a failure here leaves the
        // table untouched.
        if (rates == null) {
            sendSyncResult(false, getResources().getString(R.string.strg_connection_error));
            return;
        }
        // Prepare batch update
        ArrayList<ContentProviderOperation> operations
                = new ArrayList<>();
        // The batch holds updates, then inserts (each a currency row plus its rate row), then
        // removals with any USD base reassignment, applied in that order.
        operations.addAll(buildUpdateOperations(pendingUpdates));
        operations.addAll(buildInsertOperations(pendingInserts, rates));
        operations.addAll(buildRemovalOperations(pendingRemoves));
        // Invoke batch update
        try {
            // applyBatch sends the operations to the provider authority in one call; an exception
            // ends the sync with the connection error message and leaves the last-sync time
            // unchanged.
            getContentResolver().applyBatch("com.norlelor.mycurrencylite", operations);

            // Retrieve icons and store them
            int width = (int) getResources().getDimension(R.dimen.currency_icon_width);
            int height = (int) getResources().getDimension(R.dimen.currency_icon_height);

            // Icons are fetched only for newly inserted currencies, sized from the dimension
            // resources, and saved through CurrencyFlags after the batch has been applied.
            for (Currency currency : pendingInserts) {
                Bitmap icon = api.fetchCurrencyIcon(currency.getCode(), width, height);
                CurrencyFlags.saveCurrencyIcon(currency, icon, this);
            }
            // The timestamp is written only after the batch and the icon downloads, so the skip
            // check above takes effect on a later run only when this point was reached.
            tp.setLong(R.string.prefs_last_currency_sync, api.getMaxAgeMillis());
        } catch (RemoteException | OperationApplicationException e) {
            sendSyncResult(false, getResources().getString(R.string.strg_connection_error));
            return;
        }
        sendSyncResult(true, null);
    }

    /**
     * Update currencies to a default state:
     * when currencies were never synced, a fixed set of them is
     * reinstalled from the bundled raw resources
     */
    private void upgradeToDefaultState() {
        // Currencies to reinstall
        final List<String> currenciesToFix = Arrays.asList(new String[]{"BCH", "ETC", "LTC", "XMR", "XRP"});

        // The fallback here is 0L rather than the resource default, so a device with no stored
        // sync time takes the reinstall branch.
        TypedPreferences tp = new TypedPreferences(this);
        long lastSync = tp.getLong(R.string.prefs_last_currency_sync, 0L);
        if (lastSync == 0) {
            // The five codes are deleted first, so the inserts below do not add second rows for
            // currencies already stored.
            removeCurrenciesByCode(currenciesToFix);
            // Parse the bundled rates and currencies
            InputStream ratesInputStream = getResources()
                    .openRawResource(R.raw.initial_rates);
            StreamReader reader = new StreamReader(ratesInputStream);
            try {
                String ratesText = reader.readAll();
                RatesTextParser ratesParser = new RatesTextParser();
                Map<String, Double> rates = ratesParser.parse(ratesText);
                InputStream currenciesInputStream = getResources()
                        .openRawResource(R.raw.currencies);
                CurrencyJsonParser parser = new CurrencyJsonParser();
                List<Currency> currencies = parser.parse(currenciesInputStream);
                List<Currency> pendingInserts = new ArrayList<>(currenciesToFix.size());
                // Only bundled currencies whose code is in the fixed list are kept; each becomes
                // two inserts paired with its bundled rate.
                for (Currency c : currencies) {
                    if (currenciesToFix.contains(c.getCode()))
                    {
                        pendingInserts.add(c);
                    }
                }

                ArrayList<ContentProviderOperation> operations = new ArrayList<>(currenciesToFix.size());
                operations.addAll(buildInsertOperations(pendingInserts, rates));
                getContentResolver().applyBatch("com.norlelor.mycurrencylite", operations);
            } catch (RemoteException | OperationApplicationException | IOException e) {
                Crashlytics.log("Error upgrading currencies");
                Crashlytics.logException(e);
            }
        }
        // Written on every call, whether the reinstall ran, was skipped or failed, so the stored
        // time afterwards is the resource default.
        tp.setLong(R.string.prefs_last_currency_sync, readDefaultLastSyncTime(this));
    }

    /**
     * The sender extra names this class. The localized error extra is added only for a failure
     * with a non-null message, so a success carries no error extra.
     */
    private void sendSyncResult(boolean success, String error) {
        // Notify listeners we are done
        Intent broadcastIntent = new Intent("com.norlelor.mycurrency.intent.action.FINISHED_SYNC_CURRENCIES");
        broadcastIntent.putExtra("com.norlelor.mycurrency.intent.extra.SENDER", CurrencySyncService.class.getName());
        if (!success && error != null) {
            broadcastIntent.putExtra("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG", error);
        }
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(broadcastIntent);
    }

    /**
     * Emits two inserts per currency, a currency row and an exchange-rate row keyed by code, so
     * three currencies give six operations. The rate is rates.get(code), which is null for a code
     * the map lacks.
     */
    private List<ContentProviderOperation> buildInsertOperations(List<Currency> pendingInserts, Map<String, Double> rates) {
        List<ContentProviderOperation> operations = new ArrayList<>(pendingInserts.size());
        for (Currency currency : pendingInserts) {
            operations.add(ContentProviderOperation.newInsert(CurrencyEntry.CONTENT_URI)
                    .withValue("code", currency.getCode())
                    .withValue("name", currency.name)
                    .withValue("is_metal", currency.isMetal)
                    .withValue("is_obsolete", currency.isObsolete)
                    .withValue("is_virtual", currency.isVirtual)
                    .build());
            operations.add(ContentProviderOperation.newInsert(ExchangeRateEntry.CONTENT_URI)
                    .withValue("currency_code", currency.getCode())
                    .withValue("rate", rates.get(currency.getCode()))
                    .build());
        }
        return operations;
    }

    /**
     * Builds a selection with the codes inlined in double quotes, so BCH and ETC give code IN
     * ("BCH","ETC"). The trailing comma is removed with deleteCharAt, so the list has to hold at
     * least one code.
     */
    private void removeCurrenciesByCode(List<String> currencyCodes) {
        // Remove the given currencies
        StringBuilder queryBuilder = new StringBuilder("code IN (");
        for (String code : currencyCodes)
        {
            queryBuilder.append("\"");
            queryBuilder.append(code);
            queryBuilder.append("\"");
            queryBuilder.append(",");
        }
        queryBuilder.deleteCharAt(queryBuilder.lastIndexOf(","));
        queryBuilder.append(")");
        String query = queryBuilder.toString();
        String[] projection = new String[] {"_id", "code"};
        Cursor cursor = getContentResolver().query(CurrencyEntry.CONTENT_URI, projection, query, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            ArrayList<ContentProviderOperation> operations
                    = new ArrayList<>(cursor.getCount());
            // moveToNext past the last row sets the position equal to getCount(), which ends the
            // loop.
            while (cursor.getPosition() < cursor.getCount()) {
                // Use the _id column value for the delete URI.
                long currencyId = cursor.getLong(
                        cursor.getColumnIndex("_id"));
                operations.add(
                        ContentProviderOperation.newDelete(CurrencyEntry.buildCurrencyUri(currencyId))
                                .build());
                cursor.moveToNext();
            }
            cursor.close();
            try {
                // The deletes go to the provider as one batch; a failure is only printed, and the
                // caller carries on with its inserts.
                getContentResolver().applyBatch("com.norlelor.mycurrencylite", operations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
