/*
 * Tests SettingsActivity's preference screen under Robolectric. It covers list summaries, the
 * currency update with its progress dialog, and the promo restore that asks for the accounts
 * permission. Service starts are read from AppHost and run to their finish broadcast. The main
 * looper is then idled so the fragment can react to the result before the checks.
 */
package com.norlelor.mycurrency.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.norlelor.mycurrency.AppHost;
import com.norlelor.mycurrency.ServerBackedTest;
import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.CurrencyEntry;
import com.norlelor.mycurrency.model.sync.CurrencySyncService;
import com.norlelor.mycurrency.model.sync.LicenseSyncService;
import com.norlelor.mycurrency.settings.SettingsActivity;
import com.norlelor.mycurrencylite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import app.util.CurrencyFlags;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerBackedTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SettingsActivity activity;
    private SettingsFragment settings;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings fragment sits in R.id.container; tests call its preferences and its
        // permission callback directly.
        settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void precisionAndFrequencyShowTheirChoice() {
        ListPreference precision = (ListPreference) settings.findPreference("prefs_precision_key");
        // Each entry pairs a digit count with a sample, so two places shows "2  (1.23)" with two
        // spaces.
        assertEquals("2  (1.23)", precision.getEntries()[2].toString());
        assertEquals("2  (1.23)", precision.getSummary().toString());
        ListPreference frequency = (ListPreference) settings.findPreference("prefs_update_frequency");
        assertEquals("Every hour", frequency.getSummary().toString());
        // callChangeListener only runs the listener, so the summary changes to "Every day" because
        // the listener sets it; true means the value is accepted.
        assertTrue(frequency.callChangeListener("1d"));
        assertEquals("Every day", frequency.getSummary().toString());
    }

    /**
     * Clicking shows a progress dialog, the started sync runs to FINISHED_SYNC_CURRENCIES, and
     * idling lets the dialog close.
     */
    private void updateCurrencies() {
        Preference update = settings.findPreference("prefs_update_currencies");
        update.performClick();
        assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        AppHost.runService(CurrencySyncService.class, AppHost.startedService(CurrencySyncService.class),
                "com.norlelor.mycurrency.intent.action.FINISHED_SYNC_CURRENCIES");
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void updateCurrenciesAppliesTheServersList() {
        // USD loses the base flag and DAP gets it, so the sync removes the base currency and must
        // pick a new one.
        context.getContentResolver().update(CurrencyEntry.CONTENT_URI, contentValues(0), "code = 'USD'", null);
        context.getContentResolver().update(CurrencyEntry.CONTENT_URI, contentValues(1), "code = 'DAP'", null);
        updateCurrencies();
        List<String> all = AppHost.currencyCodes(null);
        // SLE and STN are added, DAP and LND are removed, and SLL stays but is marked obsolete.
        assertTrue(all.contains("SLE") && all.contains("STN"));
        assertFalse(all.contains("DAP") || all.contains("LND"));
        assertTrue(AppHost.currencyCodes("is_obsolete = 1").contains("SLL"));
        // the removed base currency hands over to USD
        assertEquals(List.of("USD"), AppHost.currencyCodes("is_base_currency = 1"));
        // icons of the new currencies are saved and shown
        assertTrue(new File(context.getFilesDir(), "STN.png").exists());
        // CurrencyFlags must load STN's flag from that saved file as a bitmap.
        assertTrue(CurrencyFlags.getCurrencyFlag(new Currency("STN"), context) instanceof BitmapDrawable);

        // up to date now: nothing is written
        context.getContentResolver().delete(CurrencyEntry.CONTENT_URI, "code = 'SLE'", null);
        updateCurrencies();
        // SLE stays missing, so the second run wrote nothing.
        assertFalse(AppHost.currencyCodes(null).contains("SLE"));

        // With the key cache cleared and the server down, the run ends in the connection-error
        // toast, and the helper still checks that the dialog closes.
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.norlelor.mycurrency.model.remote.ApiKeyManager.class, "cachedApiKey", null);
        AppHost.withServerDown(this::updateCurrencies);
        assertEquals(context.getString(R.string.strg_connection_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the values that set is_base_currency with 1 or clear it with 0.
     */
    private static android.content.ContentValues contentValues(int base) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("is_base_currency", base);
        return values;
    }

    @Test
    public void promoRestoreAsksForTheAccountAndShowsTheRefusal() {
        Preference restore = settings.findPreference("prefs_gift_code_restore");
        // Before any check the summary says that nothing is unlocked.
        assertEquals(context.getString(R.string.no_features_unlocked), restore.getSummary().toString());
        restore.performClick();
        // The first click only asks for GET_ACCOUNTS; the check starts after the permission
        // result.
        assertEquals(Manifest.permission.GET_ACCOUNTS,
                Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // One account plus the granted permission lets the callback start the license check with
        // that account's name.
        Shadows.shadowOf(AccountManager.get(context)).addAccount(new Account("someone@example.com", "com.google"));
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        settings.onRequestPermissionsResult(1, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent check = AppHost.startedService(LicenseSyncService.class);
        assertEquals("someone@example.com", check.getStringExtra("com.norlelor.mycurrency.intent.extra.PROMO_CODE_ACCOUNT"));
        AppHost.runService(LicenseSyncService.class, check, "com.norlelor.mycurrency.intent.action.FINISHED_LICENSE_UPDATE");
        ShadowLooper.idleMainLooper();
        // The check returns license 0, so the summary stays unchanged and the dialog closes.
        assertEquals(context.getString(R.string.no_features_unlocked), restore.getSummary().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
