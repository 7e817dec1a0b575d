/*
 * Creates, seeds and migrates the SQLite database behind the currency provider. On first creation,
 * onCreate builds the currency and exchange_rate tables with their indices. It then fills them
 * from two raw resources: a JSON list of currencies and a text file of initial rates. onUpgrade
 * either rebuilds very old schemas from scratch or applies in-place steps for replaced currency
 * codes. A rebuild carries over favorites and the base currency through the baseCurrency and
 * favoriteCodes fields, which loadFavorites fills and insertCurrencies consumes. Localized names
 * come from string resources named after each currency code.
 */
package com.norlelor.mycurrency.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.crashlytics.android.Crashlytics;
import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.currency.parser.CurrencyJsonParser;
import com.norlelor.mycurrency.currency.parser.RatesTextParser;
import com.norlelor.mycurrency.currency.parser.StreamReader;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.CurrencyEntry;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.ExchangeRateEntry;
import com.norlelor.mycurrency.model.sync.CurrencySyncService;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A simple database helper class that manages versioning and upgrades to the currency database.
 */
public class CurrencyDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used as the favorites when no earlier ones are known: on a fresh install, or when the old
     * table had no favorite rows.
     */
    private static final String[] DEFAULT_CODES = {"AUD", "BRL",
            "CAD", "CHF", "CNY", "EUR", "GBP", "JPY", "USD"};

    // Database specific constants
    private static final String DATABASE_NAME = "curdb";
    /**
     * When the stored version is lower than this, SQLiteOpenHelper calls onUpgrade, whose steps
     * are each keyed to a version below this one.
     */
    private static final int DATABASE_VERSION = 14;

    // Context for populating the database
    private final Context context;
    /**
     * Null until loadFavorites runs during an old-version upgrade, and replaced by
     * insertCurrencies when it is missing or has no rate; both fields outlive a single call.
     */
    private String baseCurrency;
    private List<String> favoriteCodes;

    public CurrencyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    // Inserts the currencies and their rates into the db. If there are no favorites, uses default
    // codes. If there is no base currency or it has no rate, uses locale currency or falls back to USD.
    private void insertCurrencies(List<Currency> currencies, Map<String, Double> rateMap,
                                  SQLiteDatabase db) {
        // On a fresh install loadFavorites never ran, so the field is still null here.
        if (favoriteCodes == null) {
            favoriteCodes = new ArrayList<>(Arrays.asList(DEFAULT_CODES));
        }
        // The base must have a rate; otherwise the locale currency is used, and USD if that has
        // no rate either.
        if (baseCurrency == null || !rateMap.containsKey(baseCurrency)) {
            // The default locale's currency is tried next. For example, a Japanese locale gives
            // JPY, and if the rate map has no JPY key the base becomes USD.
            baseCurrency = NumberFormat.getCurrencyInstance().getCurrency().getCurrencyCode();
            if (!rateMap.containsKey(baseCurrency)) {
                baseCurrency = "USD";
            }
        }
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        ContentValues currencyValues = new ContentValues();
        ContentValues rateValues = new ContentValues();
        // All rows go in one transaction, so the seed either lands whole or not at all, without a
        // commit per insert.
        db.beginTransaction();
        try {
            for (Currency currency : currencies) {
                // Both ContentValues objects are reused for every currency, so clearing them stops
                // one currency's keys from carrying into the next.
                currencyValues.clear();
                rateValues.clear();
                String code = currency.getCode();
                // Insert the current currency rate
                rateValues.put(ExchangeRateEntry.COLUMN_CODE, code);
                // The rate is looked up by exact code; a code that is absent from the rate file
                // yields a null value.
                rateValues.put(ExchangeRateEntry.COLUMN_RATE, rateMap.get(code));
                // Insert the currency code and name
                currencyValues.put(CurrencyEntry.COLUMN_CODE, code);
                // The name is taken from a string resource whose name is the code, and it falls
                // back to the code itself.
                currencyValues.put(CurrencyEntry.COLUMN_NAME,
                        getLocalizedName(res, code, "string", pkg));
                currencyValues.put(CurrencyEntry.COLUMN_IS_METAL, currency.isMetal);
                currencyValues.put(CurrencyEntry.COLUMN_IS_OBSOLETE, currency.isObsolete);
                currencyValues.put(CurrencyEntry.COLUMN_IS_VIRTUAL, currency.isVirtual);
                if (favoriteCodes.contains(code)) {
                    currencyValues.put(CurrencyEntry.COLUMN_IS_FAVORITE, 1);
                } else {
                    currencyValues.put(CurrencyEntry.COLUMN_IS_FAVORITE, 0);
                }
                // The comparison ignores case. The base row is also forced to be a favorite, so it
                // is marked even when it is not in favoriteCodes.
                if (baseCurrency.equalsIgnoreCase(code)) {
                    currencyValues.put(CurrencyEntry.COLUMN_IS_BASE_CURRENCY, 1);
                    currencyValues.put(CurrencyEntry.COLUMN_IS_FAVORITE, 1);
                } else {
                    currencyValues.put(CurrencyEntry.COLUMN_IS_BASE_CURRENCY, 0);
                }
                // Insert the populated values into the database
                db.insert(CurrencyEntry.TABLE_NAME, null, currencyValues);
                // The currency row is inserted before its rate row, in the same order as the rate
                // table's foreign key from currency_code to code.
                db.insert(ExchangeRateEntry.TABLE_NAME, null, rateValues);
            }
            // Without this mark, endTransaction rolls back every insert, as it does when an
            // exception leaves the loop.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Used when upgrading databases older than version 11 to preserve the favorites and the
    // base currency.
    private void loadFavorites(SQLiteDatabase db) {
        // Reset so that an earlier value cannot survive when no old row is flagged as home.
        baseCurrency = null;
        // Reads the table and column names used before version 11, so this must run before
        // onUpgrade drops that table.
        Cursor c = db.rawQuery("SELECT isoCode, homeCurrency, favorite " +
                "From currencies WHERE favorite=1;", null);
        String[] favorites = null;
        // No favorite rows leaves favorites null, and the defaults are applied below.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            boolean isHome;
            favorites = new String[c.getCount()];
            for (int i = 0; i < c.getCount(); i++) {
                isHome = c.getInt(c.getColumnIndex("homeCurrency")) != 0;
                // Only favorite rows are read, so a home currency that was not a favorite is lost
                // here. insertCurrencies then falls back to the locale currency or USD.
                if (isHome) {
                    baseCurrency = c.getString(c.getColumnIndex("isoCode"));
                }
                favorites[i] = c.getString(c.getColumnIndex("isoCode"));
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        if (favorites != null) {
            favoriteCodes = new ArrayList<>(Arrays.asList(favorites));
        } else {
            favoriteCodes = new ArrayList<>(Arrays.asList(DEFAULT_CODES));
        }
    }

    /**
     * Seeds a new database: it parses the rates, then the currency list, inserts both, and finally
     * stores the default last-sync time from CurrencySyncService in the preferences.
     */
    private void populateInitialData(SQLiteDatabase db) {
        try {
            Map<String, Double> rateMap = getInitialRates();
            CurrencyJsonParser parser = new CurrencyJsonParser();
            List<Currency> currencies =
                    parser.parse(context.getResources().openRawResource(R.raw.currencies));
            insertCurrencies(currencies, rateMap, db);
            TypedPreferences prefs = new TypedPreferences(context);
            prefs.setLong(R.string.prefs_last_currency_sync,
                    CurrencySyncService.readDefaultLastSyncTime(context));
        } catch (IOException ioErr) {
            // An unreadable resource ends the process instead of leaving the tables empty.
            Crashlytics.log("Error: IOException reading initial data file.");
            Crashlytics.logException(ioErr);
            // The initial data could not be read, kill the app.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    // Marks MRO as obsolete and adds MRU, which replaces it, with its initial rate.
    private void migrateMroToMru(SQLiteDatabase db) {
        String pkg = context.getPackageName();
        Resources res = context.getResources();
        // The obsolete flag, the rate insert and the currency insert commit together or not at
        // all.
        db.beginTransaction();
        try {
            ContentValues currencyValues = new ContentValues(2);
            currencyValues.put(CurrencyEntry.COLUMN_IS_OBSOLETE, 1);
            currencyValues.put(CurrencyEntry.COLUMN_NAME, getLocalizedName(res, "MRO", "string", pkg));
            // Rows are matched by code. If no MRO row exists, nothing is updated and MRU is still
            // added.
            db.update(CurrencyEntry.TABLE_NAME, currencyValues, CurrencyEntry.COLUMN_CODE + " = ?",
                    new String[] { "MRO" });

            ContentValues rateValues = new ContentValues();
            Map<String, Double> rateMap = getInitialRates();
            Double rate = rateMap.get("MRU");
            // Used when the rate file has no MRU entry.
            if (rate == null) {
                rate = 36D;
            }
            rateValues.put(ExchangeRateEntry.COLUMN_CODE, "MRU");
            rateValues.put(ExchangeRateEntry.COLUMN_RATE, rate);

            Currency currency = null;
            // Unlike in populateInitialData, a parse failure is only logged here. The finally
            // block supplies a minimal Currency both on failure and when parseCurrency returns
            // null.
            try {
                CurrencyJsonParser parser = new CurrencyJsonParser();
                currency =
                        parser.parseCurrency(context.getResources().openRawResource(R.raw.currencies),
                                "MRU");
            } catch (IOException ioErr) {
                Crashlytics.log("migrateMroToMru: CurrencyJsonParser couldn't parse initial data");
                Crashlytics.logException(ioErr);
            } finally {
                if (currency == null) {
                    // This fallback keeps whatever metal, obsolete and virtual flags the Currency
                    // constructor sets, and takes its name from the resources.
                    currency = new Currency("MRU");
                    currency.name = getLocalizedName(res, "MRU", "string", pkg);
                }
            }
            currencyValues = new ContentValues();
            currencyValues.put(CurrencyEntry.COLUMN_CODE, currency.getCode());
            currencyValues.put(CurrencyEntry.COLUMN_NAME, currency.name);
            currencyValues.put(CurrencyEntry.COLUMN_IS_METAL, currency.isMetal);
            currencyValues.put(CurrencyEntry.COLUMN_IS_OBSOLETE, currency.isObsolete);
            currencyValues.put(CurrencyEntry.COLUMN_IS_VIRTUAL, currency.isVirtual);
            // The new currency is neither a favorite nor the base, so the user's existing choices
            // stay as they were.
            currencyValues.put(CurrencyEntry.COLUMN_IS_FAVORITE, 0);
            currencyValues.put(CurrencyEntry.COLUMN_IS_BASE_CURRENCY, 0);

            db.insert(CurrencyEntry.TABLE_NAME, null, currencyValues);
            db.insert(ExchangeRateEntry.TABLE_NAME, null, rateValues);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Marks VEF as obsolete and adds VES, which replaces it, with its initial rate.
    private void migrateVefToVes(SQLiteDatabase db) {
        // Follows the same steps as migrateMroToMru, with VEF marked obsolete and VES added, using
        // 15312.75 when the rate file has no VES entry.
        String pkg = context.getPackageName();
        Resources res = context.getResources();
        db.beginTransaction();
        try {
            ContentValues currencyValues = new ContentValues(2);
            currencyValues.put(CurrencyEntry.COLUMN_IS_OBSOLETE, 1);
            currencyValues.put(CurrencyEntry.COLUMN_NAME, getLocalizedName(res, "VEF", "string", pkg));
            db.update(CurrencyEntry.TABLE_NAME, currencyValues, CurrencyEntry.COLUMN_CODE + " = ?",
                    new String[] { "VEF" });

            ContentValues rateValues = new ContentValues();
            Map<String, Double> rateMap = getInitialRates();
            Double rate = rateMap.get("VES");
            if (rate == null) {
                rate = 15312.75D;
            }
            rateValues.put(ExchangeRateEntry.COLUMN_CODE, "VES");
            rateValues.put(ExchangeRateEntry.COLUMN_RATE, rate);

            Currency currency = null;
            try {
                CurrencyJsonParser parser = new CurrencyJsonParser();
                currency =
                        parser.parseCurrency(context.getResources().openRawResource(R.raw.currencies),
                                "VES");
            } catch (IOException ioErr) {
                Crashlytics.log("migrateVefToVes: CurrencyJsonParser couldn't parse initial data");
                Crashlytics.logException(ioErr);
            } finally {
                if (currency == null) {
                    currency = new Currency("VES");
                    currency.name = getLocalizedName(res, "VES", "string", pkg);
                }
            }
            currencyValues = new ContentValues();
            currencyValues.put(CurrencyEntry.COLUMN_CODE, currency.getCode());
            currencyValues.put(CurrencyEntry.COLUMN_NAME, currency.name);
            currencyValues.put(CurrencyEntry.COLUMN_IS_METAL, currency.isMetal);
            currencyValues.put(CurrencyEntry.COLUMN_IS_OBSOLETE, currency.isObsolete);
            currencyValues.put(CurrencyEntry.COLUMN_IS_VIRTUAL, currency.isVirtual);
            currencyValues.put(CurrencyEntry.COLUMN_IS_FAVORITE, 0);
            currencyValues.put(CurrencyEntry.COLUMN_IS_BASE_CURRENCY, 0);

            db.insert(CurrencyEntry.TABLE_NAME, null, currencyValues);
            db.insert(ExchangeRateEntry.TABLE_NAME, null, rateValues);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * SQLiteOpenHelper calls this when no database exists, and onUpgrade calls it after dropping a
     * pre-11 table. Every flag column is an integer limited to 0 or 1; Boolean values put in
     * ContentValues are bound as 1 or 0, which satisfies those checks.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Currency and rate tables.
        db.execSQL("CREATE TABLE " + CurrencyEntry.TABLE_NAME + " (" +
                        CurrencyEntry._ID + " integer PRIMARY KEY AUTOINCREMENT, " +
                        CurrencyEntry.COLUMN_CODE + " text, " +
                        CurrencyEntry.COLUMN_NAME + " text NOT NULL, " +
                        CurrencyEntry.COLUMN_IS_FAVORITE + " integer DEFAULT 0 NOT NULL " +
                        "CHECK (is_favorite IN (0,1)), " +
                        CurrencyEntry.COLUMN_IS_BASE_CURRENCY + " integer DEFAULT 0 NOT NULL " +
                        "CHECK (is_base_currency IN (0,1)), " +
                        CurrencyEntry.COLUMN_IS_METAL + " integer DEFAULT 0 NOT NULL " +
                        "CHECK (is_metal IN (0,1)), " +
                        CurrencyEntry.COLUMN_IS_OBSOLETE + " integer DEFAULT 0 NOT NULL " +
                        "CHECK (is_obsolete IN (0,1)), " +
                        CurrencyEntry.COLUMN_IS_VIRTUAL + " integer DEFAULT 0 NOT NULL " +
                        "CHECK (is_virtual IN (0,1)), " +
                        CurrencyEntry.COLUMN_DISPLAY_ORDER + " integer DEFAULT 65536" +
                        ");"
        );
        // Each rate row references a currency code with ON DELETE CASCADE, so deleting a currency
        // removes its rates while foreign keys are enforced. The unique index on code created
        // below serves as the parent key that SQLite requires.
        db.execSQL("CREATE TABLE " + ExchangeRateEntry.TABLE_NAME + " (" +
                        ExchangeRateEntry._ID + " integer PRIMARY KEY AUTOINCREMENT, " +
                        ExchangeRateEntry.COLUMN_CODE + " text NOT NULL, " +
                        ExchangeRateEntry.COLUMN_RATE + " real NOT NULL DEFAULT 1.0, " +
                        "FOREIGN KEY (" + ExchangeRateEntry.COLUMN_CODE + ") REFERENCES " +
                            CurrencyEntry.TABLE_NAME +
                            " (" + CurrencyEntry.COLUMN_CODE + ") ON DELETE CASCADE" +
                        ");"
        );
        // Indices
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS currency_code_idx_asc " +
                "ON " + CurrencyEntry.TABLE_NAME + " (" +
                        CurrencyEntry.COLUMN_CODE + " ASC" +
                ");"
        );
        db.execSQL("CREATE INDEX IF NOT EXISTS favorite_idx ON " +
                CurrencyEntry.TABLE_NAME + " (" +
                        CurrencyEntry.COLUMN_IS_FAVORITE +
                ");"
        );
        db.execSQL("CREATE INDEX IF NOT EXISTS base_currency_idx ON " +
                CurrencyEntry.TABLE_NAME + " (" +
                        CurrencyEntry.COLUMN_IS_BASE_CURRENCY +
                ");"
        );
        // A composite index on the base flag and then the favorite flag, for lookups that filter
        // on both.
        db.execSQL("CREATE INDEX IF NOT EXISTS only_favorites_idx ON " +
                CurrencyEntry.TABLE_NAME + " (" +
                        CurrencyEntry.COLUMN_IS_BASE_CURRENCY + ", " +
                        CurrencyEntry.COLUMN_IS_FAVORITE +
                ");"
        );
        db.execSQL("CREATE INDEX IF NOT EXISTS name_idx_asc ON " +
                CurrencyEntry.TABLE_NAME + " (" +
                        CurrencyEntry.COLUMN_NAME + " ASC" +
                ");"
        );
        // Indexes the rate table's code column, which is the join column used to pair rates with
        // currencies.
        db.execSQL("CREATE INDEX IF NOT EXISTS rate_code_idx ON " +
                ExchangeRateEntry.TABLE_NAME + " (" +
                        ExchangeRateEntry.COLUMN_CODE + " ASC" +
                ");"
        );
        // Initial local data
        populateInitialData(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Foreign keys are enforced only on a writable connection. onOpen runs after onCreate and
        // onUpgrade, so the seeding and migration steps run before this setting is applied.
        db.setForeignKeyConstraintsEnabled(!db.isReadOnly());
        // Write-ahead logging lets readers continue while a writer commits.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /*
            Databases older than version 11 are rebuilt from scratch, keeping the favorites and
            the base currency. Newer databases are migrated in place.
         */
        if (oldVersion < 11) {
            // Must run before the drop below, which removes the table it reads.
            loadFavorites(db);
            db.execSQL("DROP TABLE IF EXISTS currencies");
            // The rebuilt tables are filled from the current resources using the carried-over
            // fields. The return skips the in-place steps that follow.
            onCreate(db);
            return;
        } else if (oldVersion < 12) {
            // Drop the old locale table and reload the localized currency names.
            db.execSQL("DROP TABLE IF EXISTS currency_locale");

            // Trace: from version 11 this runs, then both currency migrations; from 12 only the
            // two migrations run; from 13 only the VEF step runs.
            updateCurrencyNames(db);
        }

        // These checks are not chained with else, so an older database runs every later step in
        // order.
        if (oldVersion < 13) {
            migrateMroToMru(db);
        }

        if (oldVersion < 14) {
            migrateVefToVes(db);
        }
    }

    /**
     * Walks the initial rates resource line by line and, for each code found there, rewrites that
     * currency's name from the string resources.
     */
    public void updateCurrencyNames(SQLiteDatabase db) {
        Resources res = context.getResources();
        InputStream rates = res.openRawResource(R.raw.initial_rates);
        BufferedReader reader = new BufferedReader(new InputStreamReader(rates));
        String pkg = context.getPackageName();
        try {
            String line;
            String[] values;
            String code;
            String name;
            // The statement is compiled once and rebound for each line, instead of building new
            // SQL for every row.
            SQLiteStatement statement =
                    db.compileStatement("UPDATE " + CurrencyEntry.TABLE_NAME +
                            " SET " + CurrencyEntry.COLUMN_NAME + " = ? " +
                            "WHERE " + CurrencyEntry.COLUMN_CODE + " = ?;");
            db.beginTransaction();
            while ((line = reader.readLine()) != null) {
                // The START line is skipped and END stops the loop, so any lines after END are
                // ignored.
                if ("START".equals(line)) {
                    continue;
                } else if ("END".equals(line)) {
                    break;
                }

                // The code is the text before the first '='; a line with no '=' is used whole as
                // the code.
                values = line.split("=");
                code = values[0];
                name = getLocalizedName(res, code, "string", pkg);
                // Bind and execute
                statement.clearBindings();
                statement.bindString(1, name);
                statement.bindString(2, code);
                // A code with no matching row updates nothing and raises no error.
                statement.execute();
            }
            db.setTransactionSuccessful();
            statement.close();
            reader.close();
        } catch (IOException ioErr) {
            // An IOException skips setTransactionSuccessful, so endTransaction rolls back every
            // name already updated.
            Crashlytics.logException(ioErr);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the whole initial rates resource as text and hands it to RatesTextParser, which
     * returns a map from code to rate. A read failure ends the process, as in populateInitialData.
     */
    private Map<String, Double> getInitialRates() {
        InputStream is = context.getResources().openRawResource(R.raw.initial_rates);
        StreamReader streamReader = new StreamReader(is);
        try {
            String ratesText = streamReader.readAll();
            RatesTextParser ratesParser = new RatesTextParser();
            return ratesParser.parse(ratesText);
        } catch (IOException ioErr) {
            Crashlytics.log("getInitialRates: IOException reading initial data file.");
            Crashlytics.logException(ioErr);
            // The initial data could not be read, kill the app.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        return null;
    }

    /**
     * Resolves a resource by name at run time. When none exists, the miss is logged and the id
     * itself is returned, so a code such as XYZ with no string shows as XYZ.
     */
    private String getLocalizedName(Resources res, String id, String defType, String defPackage) {
        int resID = res.getIdentifier(id, defType, defPackage);
        if (resID == 0) {
            Crashlytics.logException(new IllegalArgumentException(
                    "No resource string found with name " + id));
            return id;
        } else {
            return context.getString(resID);
        }
    }
}
