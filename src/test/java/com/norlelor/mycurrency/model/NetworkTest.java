/*
 * Runs the app's network services end to end. Each runs through AppHost.runService, and the
 * returned intent carries the result extras the tests read. It covers the foreground rate refresh
 * and its failure, time-series requests with their error codes, the license check and promo-code
 * redeem, and the API key lookup. AppHost.withServerDown sets up the failure cases.
 */
package com.norlelor.mycurrency.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.norlelor.mycurrency.AppHost;
import com.norlelor.mycurrency.ServerBackedTest;
import com.norlelor.mycurrency.model.remote.ApiKeyManager;
import com.norlelor.mycurrency.model.remote.TimeSeriesData;
import com.norlelor.mycurrency.model.sync.ForegroundRatesSyncService;
import com.norlelor.mycurrency.model.sync.LicenseSyncService;
import com.norlelor.mycurrency.model.sync.TimeSeriesService;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.SecurePreferences;
import com.norlelor.preferences.TypedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends ServerBackedTest {

    /**
     * Prefix of the result extras; the time-series request extras use a different prefix without
     * "intent.".
     */
    private static final String EXTRA = "com.norlelor.mycurrency.intent.extra.";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts the sync with a bare intent that has no action, and returns its finish broadcast.
     */
    private Intent refresh() {
        return AppHost.runService(ForegroundRatesSyncService.class, new Intent(context, ForegroundRatesSyncService.class),
                "com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE");
    }

    @Test
    public void foregroundRefreshStoresTheServersRates() {
        Intent done = refresh();
        assertTrue(done.getBooleanExtra(EXTRA + "SUCCESS", false));
        // The stored rate is the server's full 0.919391; the two decimals on screen are display
        // rounding only.
        assertEquals(0.919391, AppHost.rate("EUR"), 1e-9);
        assertTrue(new TypedPreferences(context).getLong(R.string.prefs_last_update, 0L) > 0);

        // Clearing the static key cache means the failing run starts with no cached key.
        ReflectionHelpers.setStaticField(ApiKeyManager.class, "cachedApiKey", null);
        AppHost.withServerDown(() -> {
            Intent failed = refresh();
            assertFalse(failed.getBooleanExtra(EXTRA + "SUCCESS", true));
            assertEquals(context.getString(R.string.strg_connection_error), failed.getStringExtra(EXTRA + "LOCALIZED_ERROR_MSG"));
        });
    }

    /**
     * Leaves the period extra out when it is null, to test the missing-period case.
     */
    private Intent timeSeries(String symbol, String period) {
        Intent request = new Intent(context, TimeSeriesService.class)
                .setAction("com.norlelor.mycurrency.intent.action.LOAD_TIME_SERIES_DATA")
                .putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_SYMBOL", symbol);
        if (period != null) {
            request.putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_PERIOD", period);
        }
        return AppHost.runService(TimeSeriesService.class, request,
                "com.norlelor.mycurrency.intent.action.FINISHED_LOAD_TIME_SERIES_DATA");
    }

    @Test
    public void timeSeriesForAPairAndItsErrors() {
        Intent ok = timeSeries("EURUSD", "1M");
        // The -9 default makes a missing error code fail the check, and 0 means success.
        assertEquals(0, ok.getIntExtra(EXTRA + "ERROR_CODE", -9));
        TimeSeriesData data = ok.getParcelableExtra("com.norlelor.mycurrency.extra.TIME_SERIES_DATA");
        assertEquals(30, data.points.size());
        assertEquals("1M", data.period);

        // A symbol with a lowercase quote, "EUReur", is rejected with -2.
        assertEquals(-2, timeSeries("EUReur", "1M").getIntExtra(EXTRA + "ERROR_CODE", 0));
        Intent missing = timeSeries("EURUSD", null);
        // Without a period the error is -4, and the message prints the period as "null".
        assertEquals(-4, missing.getIntExtra(EXTRA + "ERROR_CODE", 0));
        assertEquals("No data available for EUR/USD, null.", missing.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // a pair the server has no history for answers 404
        Intent unknown = timeSeries("EURXAU", "1M");
        // The code is -3, and the message splits the symbol into three-letter halves, so EURXAU
        // gives "EUR/XAU".
        assertEquals(-3, unknown.getIntExtra(EXTRA + "ERROR_CODE", 0));
        assertEquals("No data available for EUR/XAU, 1M.", unknown.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void licenceServerRefusesChecksAndCodes() {
        SecurePreferences status = new SecurePreferences(context, R.string.promo_code_status_file);
        Intent check = AppHost.runService(LicenseSyncService.class, new Intent(context, LicenseSyncService.class)
                        .setAction("com.norlelor.mycurrency.intent.action.START_LICENSE_CHECK")
                        .putExtra(EXTRA + "PROMO_CODE_ACCOUNT", "someone@example.com"),
                "com.norlelor.mycurrency.intent.action.FINISHED_LICENSE_UPDATE");
        // The -5 defaults tell a missing extra apart from license 0, which the check returns and
        // also stores in the secure status file.
        assertEquals(0L, check.getLongExtra(EXTRA + "PROMO_CODE_LICENSE", -5));
        assertEquals(0L, status.getLong(R.string.cfg_promo_code_status, -5));

        // Redeeming with no code fails with license -1, even though no account is given.
        Intent noCode = AppHost.runService(LicenseSyncService.class, new Intent(context, LicenseSyncService.class)
                        .setAction("com.norlelor.mycurrency.intent.action.REDEEM_PROMO_CODE"),
                "com.norlelor.mycurrency.intent.action.FINISHED_REDEEM_PROMO_CODE");
        assertFalse(noCode.getBooleanExtra(EXTRA + "SUCCESS", true));
        assertEquals("No code was entered!", noCode.getStringExtra(EXTRA + "LOCALIZED_ERROR_MSG"));
        assertEquals(-1L, noCode.getLongExtra(EXTRA + "PROMO_CODE_LICENSE", 0));

        Intent redeem = AppHost.runService(LicenseSyncService.class, new Intent(context, LicenseSyncService.class)
                        .setAction("com.norlelor.mycurrency.intent.action.REDEEM_PROMO_CODE")
                        .putExtra(EXTRA + "PROMO_CODE", "FREE-ADS")
                        .putExtra(EXTRA + "PROMO_CODE_ACCOUNT", "someone@example.com"),
                "com.norlelor.mycurrency.intent.action.FINISHED_REDEEM_PROMO_CODE");
        // The redeem reports success yet still gives license 0.
        assertTrue(redeem.getBooleanExtra(EXTRA + "SUCCESS", false));
        assertEquals(0L, redeem.getLongExtra(EXTRA + "PROMO_CODE_LICENSE", -5));
    }

    @Test
    public void apiKeyIsFetchedOnceThenReadFromTheVault() {
        // The static cache is cleared before each call, and the second call runs with the server
        // down, so its key can only come from what the first call stored.
        ReflectionHelpers.setStaticField(ApiKeyManager.class, "cachedApiKey", null);
        String key = new ApiKeyManager(new TypedPreferences(context), context).getApiKey("encrypted");
        assertNotNull(key);
        ReflectionHelpers.setStaticField(ApiKeyManager.class, "cachedApiKey", null);
        AppHost.withServerDown(() -> assertEquals(key,
                new ApiKeyManager(new TypedPreferences(context), context).getApiKey("encrypted")));
    }
}
