/*
 * Central constants for the currency content provider: the authority, table and column names, MIME
 * types, and builders for the content URIs. The database helper, the provider and callers all read
 * these values, so URI paths and SQL names stay in step. Two tables are described, currency and
 * exchange_rate, which are linked by the currency code.
 */
package com.norlelor.mycurrency.model.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.Keep;

/**
 * Defines names for URIs, tables, and columns
 */
public class CurrencyDBContract {

    /**
     * BASE_URI and every CONTENT_URI below derive from this authority, so it must match the
     * provider the app declares.
     */
    @SuppressWarnings("SpellCheckingInspection")
    static final String CONTENT_AUTHORITY = "com.norlelor.mycurrencylite";

    // Base URI
    private static final Uri BASE_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /* Inner class that defines the table contents of the currency
     * table. Also, defines a uri for CRUD of the currency table */
    @Keep
    public static final class CurrencyEntry implements BaseColumns {

        public static final String TABLE_NAME =                "currency";
        /**
         * For example, vnd.android.cursor.dir/com.norlelor.mycurrencylite/currency for the whole
         * table; the item type below differs only in its base prefix.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + TABLE_NAME;

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static final String COLUMN_CODE =                "code";
        public static final String COLUMN_NAME =                "name";
        public static final String COLUMN_IS_FAVORITE =         "is_favorite";
        public static final String COLUMN_IS_BASE_CURRENCY =    "is_base_currency";
        public static final String COLUMN_IS_METAL =            "is_metal";
        public static final String COLUMN_IS_OBSOLETE =           "is_obsolete";
        public static final String COLUMN_IS_VIRTUAL =          "is_virtual";
        public static final String COLUMN_DISPLAY_ORDER =              "display_order";

        public static Uri buildCurrencyUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static Uri buildCurrencyWithRateUri() { return CONTENT_URI.buildUpon()
                .appendPath(ExchangeRateEntry.TABLE_NAME).build(); }
    }

    /* Inner class that defines the table contents of the exchange
     * rate table. Also, defines a uri for CRUD of the exchange
     * rate table */
    public static final class ExchangeRateEntry implements BaseColumns {

        /**
         * The qualified name lets this initializer use TABLE_NAME, which is declared below; as a
         * constant string it already holds its value here.
         */
        static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + ExchangeRateEntry.TABLE_NAME;

        static final String TABLE_NAME =                        "exchange_rate";
        /**
         * This column is named currency_code, not code as in the currency table, so the join
         * condition names each table's column separately.
         */
        static final String COLUMN_CODE =                       "currency_code";
        static final String COLUMN_RATE =                       "rate";
        public static final Uri CONTENT_URI = BASE_URI.buildUpon()
                .appendPath(TABLE_NAME).build();

        public static Uri buildExchangeRateUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static Uri buildExchangeRateUpdateUri() { return CONTENT_URI.buildUpon().appendPath("update").build(); }
    }
}
