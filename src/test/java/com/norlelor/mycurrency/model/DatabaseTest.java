/*
 * Exercises the currency database and its content provider under Robolectric. It covers first-run
 * filling from bundled data, upgrades from hand-built older schemas, each provider URI, batch
 * transactions, locale-driven renaming and the default-state reinstall. Most checks read back
 * through value, which queries the joined currency-with-rate URI for one column of one code.
 * Upgrade tests write the "curdb" file directly with a lowered version, so the next open through
 * CurrencyDatabaseHelper or the provider runs the upgrade path.
 */
package com.norlelor.mycurrency.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.norlelor.mycurrency.AppHost;
import com.norlelor.mycurrency.common.LocaleChangeReceiver;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.CurrencyEntry;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.ExchangeRateEntry;
import com.norlelor.mycurrency.model.database.CurrencyDatabaseHelper;
import com.norlelor.mycurrency.model.sync.CurrencySyncService;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Providers are installed before the resolver is taken, so every query in these tests
        // reaches the app's provider.
        AppHost.installProviders();
        resolver = context.getContentResolver();
    }

    /**
     * Returns the column as a string from the first matching row, or null if the code is absent.
     * Numbers come back as text, so rate 2.5 reads "2.5".
     */
    private String value(String column, String code) {
        try (Cursor c = resolver.query(CurrencyEntry.buildCurrencyWithRateUri(), new String[]{column},
                "code = ?", new String[]{code}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void firstRunFillsDefaultsFromBundledData() {
        assertEquals(Arrays.asList("AUD", "BRL", "CAD", "CHF", "CNY", "EUR", "GBP", "JPY", "USD"),
                AppHost.currencyCodes("is_favorite = 1"));
        // the base currency comes from the locale (en_US here)
        assertEquals(Arrays.asList("USD"), AppHost.currencyCodes("is_base_currency = 1"));
        // The 196 rows include metal and obsolete currencies, as the XAU and DEM checks show.
        assertEquals(196, AppHost.currencyCodes(null).size());
        assertEquals("Euro", value("name", "EUR"));
        assertEquals("0.92", value("rate", "EUR"));
        assertEquals("1", value("is_metal", "XAU"));
        assertEquals("1", value("is_obsolete", "DEM"));
    }

    /** A database of the layout before version 11: a "currencies" table with the favorites and home. */
    @Test
    public void upgradeFromBeforeVersion11KeepsFavoritesAndBase() {
        // The old file is written under the helper's name "curdb" before anything opens it, so the
        // first provider access below upgrades from version 10.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("curdb"), null);
        old.execSQL("CREATE TABLE currencies (isoCode text, homeCurrency integer, favorite integer)");
        // NOK and SEK are favorites and SEK is home; EUR has neither flag and must not end up a
        // favorite.
        old.execSQL("INSERT INTO currencies VALUES ('NOK', 0, 1), ('SEK', 1, 1), ('EUR', 0, 0)");
        old.setVersion(10);
        old.close();

        assertEquals(Arrays.asList("NOK", "SEK"), AppHost.currencyCodes("is_favorite = 1"));
        assertEquals(Arrays.asList("SEK"), AppHost.currencyCodes("is_base_currency = 1"));
        // The old table has no names, so "Swedish Krona" has to come from the bundled data during
        // the upgrade.
        assertEquals("Swedish Krona", value("name", "SEK"));
    }

    /** Versions 11, 12 and 13: the newer currencies are added, the ones they replace made obsolete. */
    @Test
    public void inPlaceUpgradesAddMruAndVes() {
        for (int version : new int[]{11, 12, 13}) {
            // Each pass starts from a fresh database at the current version, then undoes the newer
            // state by hand.
            context.deleteDatabase("curdb");
            SQLiteDatabase db = new CurrencyDatabaseHelper(context).getWritableDatabase();
            // Removing MRU and VES and reviving MRO and VEF rebuilds the state before those swaps.
            // NOK is made a favorite to check that the upgrade keeps user choices.
            db.delete("currency", "code IN ('MRU', 'VES')", null);
            db.execSQL("UPDATE currency SET is_obsolete = 0, name = 'old' WHERE code IN ('MRO', 'VEF')");
            db.execSQL("UPDATE currency SET is_favorite = 1 WHERE code = 'NOK'");
            // This extra table lets the test see whether the upgrade drops it.
            db.execSQL("CREATE TABLE currency_locale (code text)");
            // Lowering the stored version makes the next getWritableDatabase call upgrade from it.
            db.setVersion(version);
            db.close();

            SQLiteDatabase upgraded = new CurrencyDatabaseHelper(context).getWritableDatabase();
            try (Cursor c = upgraded.rawQuery("SELECT code, is_obsolete, name FROM currency "
                    + "WHERE code IN ('MRO', 'MRU', 'VEF', 'VES') ORDER BY code", null)) {
                List<String> rows = new ArrayList<>();
                while (c.moveToNext()) {
                    // Each row is the code followed by the obsolete flag, so an obsolete MRO reads
                    // "MRO1".
                    rows.add(c.getString(0) + c.getInt(1));
                }
                // From 11 or 12 both swaps run: MRU and VES come back and MRO and VEF become
                // obsolete. From 13 only VES is restored, so MRU stays deleted and MRO stays
                // current.
                List<String> expected = version < 13 ? Arrays.asList("MRO1", "MRU0", "VEF1", "VES0")
                        : Arrays.asList("MRO0", "VEF1", "VES0");
                assertEquals("from " + version, expected, rows);
            }
            try (Cursor c = upgraded.rawQuery("SELECT name FROM sqlite_master WHERE name = 'currency_locale'", null)) {
                // The table is gone only after the upgrade from 11; from 12 and 13 it stays.
                assertEquals("from " + version, version < 12, c.getCount() == 0);
            }
            try (Cursor c = upgraded.rawQuery("SELECT code FROM currency WHERE is_favorite = 1 AND code = 'NOK'", null)) {
                assertEquals(1, c.getCount());
            }
            upgraded.close();
        }
    }

    @Test
    public void providerServesEachUriAndRejectsOthers() {
        // The id column is named with its table because this query joins in the rates.
        try (Cursor c = resolver.query(CurrencyEntry.buildCurrencyWithRateUri(), new String[]{"currency._id", "rate"},
                "code = ?", new String[]{"GBP"}, null)) {
            assertTrue(c.moveToFirst());
            long id = c.getLong(0);
            Uri item = CurrencyEntry.buildCurrencyUri(id);
            // The item URI selects by its id, so the row is GBP even though the selection names
            // EUR.
            try (Cursor one = resolver.query(item, new String[]{"code"}, "code = 'EUR'", null, null)) {
                one.moveToFirst();
                assertEquals("GBP", one.getString(0));
            }
            ContentValues values = new ContentValues();
            values.put("display_order", 3);
            // An update through the item URI touches exactly its one row.
            assertEquals(1, resolver.update(item, values, null, null));
            assertEquals("3", value("display_order", "GBP"));
        }
        assertEquals(CurrencyEntry.CONTENT_ITEM_TYPE, resolver.getType(CurrencyEntry.buildCurrencyUri(1)));

        ContentValues currency = new ContentValues();
        currency.put("code", "QQQ");
        currency.put("name", "Test");
        resolver.insert(CurrencyEntry.CONTENT_URI, currency);
        ContentValues rate = new ContentValues();
        rate.put("currency_code", "QQQ");
        rate.put("rate", 2.5);
        resolver.insert(ExchangeRateEntry.CONTENT_URI, rate);
        assertEquals("2.5", value("rate", "QQQ"));
        // deleting the currency cascades to its rate
        assertEquals(1, resolver.delete(CurrencyEntry.CONTENT_URI, "code = ?", new String[]{"QQQ"}));
        try (Cursor c = resolver.query(ExchangeRateEntry.CONTENT_URI, null, "currency_code = 'QQQ'", null, null)) {
            assertEquals(0, c.getCount());
        }
        // The joined URI refuses deletes with UnsupportedOperationException.
        try {
            resolver.delete(CurrencyEntry.buildCurrencyWithRateUri(), null, null);
            fail("the joined URI takes no deletes");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void batchRunsInOneTransaction() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newUpdate(ExchangeRateEntry.buildExchangeRateUpdateUri())
                .withSelection("currency_code = ?", new String[]{"EUR"}).withValue("rate", 0.5).build());
        // a rate without a code breaks the NOT NULL constraint, so the whole batch is rolled back
        ops.add(ContentProviderOperation.newInsert(ExchangeRateEntry.CONTENT_URI).withValue("rate", 1.0).build());
        try {
            resolver.applyBatch("com.norlelor.mycurrencylite", ops);
            fail("the failing insert ends the batch");
        } catch (RuntimeException expected) {
        }
        // EUR still reads 0.92, so the batch's first update was undone along with the failed
        // insert.
        assertEquals("0.92", value("rate", "EUR"));
        // Rerunning only the update shows it works on its own. applyBatch takes an ArrayList,
        // hence the copy of the sublist.
        resolver.applyBatch("com.norlelor.mycurrencylite", new ArrayList<>(ops.subList(0, 1)));
        assertEquals("0.5", value("rate", "EUR"));
    }

    @Test
    public void localeChangeRewritesNames() {
        SQLiteDatabase db = new CurrencyDatabaseHelper(context).getWritableDatabase();
        // Every name is made stale so the rewrite can be seen.
        db.execSQL("UPDATE currency SET name = 'stale'");
        LocaleChangeReceiver receiver = new LocaleChangeReceiver();
        // A timezone change must leave names alone; only ACTION_LOCALE_CHANGED rewrites them.
        receiver.onReceive(context, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals("stale", value("name", "EUR"));
        receiver.onReceive(context, new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals("Euro", value("name", "EUR"));
        // USD is checked as well as EUR to show the rewrite covers every row, not one currency.
        assertFalse(AppHost.currencyCodes("name = 'stale'").contains("USD"));
    }

    /** UPGRADE_TO_DEFAULT_STATE reinstalls five currencies from the bundled data, only if never synced. */
    @Test
    public void upgradeToDefaultStateOnlyWhenNeverSynced() {
        TypedPreferences prefs = new TypedPreferences(context);
        // The pass with 1 runs first, so XRP stays absent; then 0 marks the app as never synced
        // and XRP must be reinstalled.
        for (long lastSync : new long[]{1L, 0L}) {
            // XRP is deleted at the start of each pass, so only that pass's run can bring it back.
            resolver.delete(CurrencyEntry.CONTENT_URI, "code = 'XRP'", null);
            prefs.setLong(R.string.prefs_last_currency_sync, lastSync);
            Intent upgrade = new Intent(context, CurrencySyncService.class)
                    .setAction("com.norlelor.mycurrency.intent.action.UPGRADE_TO_DEFAULT_STATE");
            Robolectric.buildIntentService(CurrencySyncService.class, upgrade).create().startCommand(0, 1);
            // Both passes wait for the same stored sync time, so the service writes it whether or
            // not it reinstalls anything.
            AppHost.idleUntil(() -> prefs.getLong(R.string.prefs_last_currency_sync, 0L) == 1704067200000L);
            assertEquals("synced " + lastSync, lastSync == 0, AppHost.currencyCodes(null).contains("XRP"));
        }
        // After the never-synced pass, XRP carries its bundled rate.
        assertEquals("2.05", value("rate", "XRP"));
    }
}
