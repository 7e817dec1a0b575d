package com.norlelor.mycurrency.model.database;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import com.norlelor.mycurrency.model.database.CurrencyDBContract.CurrencyEntry;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.ExchangeRateEntry;

import java.util.ArrayList;

import static com.norlelor.mycurrency.model.database.CurrencyDBContract.CONTENT_AUTHORITY;

/**
 * Content {@link ContentProvider} that allows for retrieval or updates of currency information
 */
public class CurrencyProvider extends ContentProvider {

    // Join of the currency and exchange rate tables
    private static final SQLiteQueryBuilder JOIN_QUERY_BUILDER;

    // URI Matcher and codes
    static final int CURRENCY = 100;
    private static final int CURRENCY_WITH_ID = 101;
    private static final int CURRENCY_WITH_RATE = 102;
    static final int RATE = 200;
    private static final int RATE_UPDATE = 201;
    /**
     * Code values are arbitrary but must be distinct; 1xx are currency URIs and 2xx are rate URIs.
     */
    private static final UriMatcher URI_MATCHER;

    // Members
    private CurrencyDatabaseHelper dbHelper;

    static {
        // Queries
        JOIN_QUERY_BUILDER = new SQLiteQueryBuilder();
        // Joins rates to currencies by code, so a currency with no rate row is left out of the
        // joined result.
        final String joinQueryString = CurrencyEntry.TABLE_NAME + " INNER JOIN " +
                ExchangeRateEntry.TABLE_NAME + " ON " +
                CurrencyEntry.TABLE_NAME + "." + CurrencyEntry.COLUMN_CODE + " = " +
                ExchangeRateEntry.TABLE_NAME + "." + ExchangeRateEntry.COLUMN_CODE;
        JOIN_QUERY_BUILDER.setTables(joinQueryString);

        URI_MATCHER = buildUriMatcher();
    }

    /**
     * Builds a {@link UriMatcher} with the necessary matching patterns for this
     * {@link ContentProvider}. The URIs are matched with the codes declared above.
     *
     * @return A {@link UriMatcher} that returns the above codes when the URI matches
     * certain patterns.
     */
    @NonNull
    public static UriMatcher buildUriMatcher() {
        // A URI that matches no pattern gives NO_MATCH, which every switch below rejects with
        // UnsupportedOperationException.
        final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(CONTENT_AUTHORITY,
                CurrencyEntry.TABLE_NAME, CURRENCY);
        uriMatcher.addURI(CONTENT_AUTHORITY,
                CurrencyEntry.TABLE_NAME + "/#", CURRENCY_WITH_ID);
        uriMatcher.addURI(CONTENT_AUTHORITY,
                CurrencyEntry.TABLE_NAME + "/" + ExchangeRateEntry.TABLE_NAME, CURRENCY_WITH_RATE);

        uriMatcher.addURI(CONTENT_AUTHORITY,
                ExchangeRateEntry.TABLE_NAME, RATE);
        // The literal update segment is matched apart from the plain rate table so that batch
        // notifications can find it.
        uriMatcher.addURI(CONTENT_AUTHORITY,
                ExchangeRateEntry.TABLE_NAME + "/update", RATE_UPDATE);

        return uriMatcher;
    }

    /**
     * Runs the whole batch in one transaction, so any failing operation rolls back every earlier
     * one.
     */
    @Override
    public synchronized ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        ContentProviderResult[] results;
        try {
            // The single operations reach insert, update and delete on this provider and join the
            // open transaction.
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        /*
            Notify observers once per batch, after the transaction ends, using only the first
            exchange rate update operation.
         */
        int numberOfOperations = operations.size();
        // Sends at most one notification per batch, and only after commit, so observers never see
        // a half-applied batch.
        for (int i = 0; i < numberOfOperations; i++) {
            int uriMatch = URI_MATCHER.match(operations.get(i).getUri());
            if (uriMatch == RATE_UPDATE) {
                // Only notify the change if there was a context
                if (getContext() != null) {
                    getContext().getContentResolver()
                        .notifyChange(operations.get(i).getUri(),
                                null);
                }
                // Later rate updates in the same batch are covered by the first notification.
                break;
            }
        }
        return results;
    }

    @Override
    public int delete(@NonNull Uri uri, String whereClause, String[] whereArgs)
    {
        // Use the database
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Access against the uri matcher to select the
        // correct table
        final int uriMatch = URI_MATCHER.match(uri);

        int rowsDeleted;
        // Only currency/#, the rate table and the currency table accept deletes; the joined URI
        // and update URI are rejected.
        switch (uriMatch) {
            case CURRENCY_WITH_ID:
                // need to append the id to the where clause
                rowsDeleted = db.delete(CurrencyEntry.TABLE_NAME,
                        CurrencyEntry._ID + "=" + uri.getLastPathSegment(), null);
                break;
            case RATE:
                rowsDeleted = db.delete(ExchangeRateEntry.TABLE_NAME, whereClause, whereArgs);
                break;
            case CURRENCY:
                rowsDeleted = db.delete(CurrencyEntry.TABLE_NAME, whereClause, whereArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        // Observers are not woken when nothing was deleted.
        if (rowsDeleted != 0) {
            // A delete occurred so notify all listeners that the data at the
            // given URI has changed, but only if there was a context
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return rowsDeleted;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        final int match = URI_MATCHER.match(uri);

        // The rate update URI has no type here and falls to the exception.
        switch (match) {
            case CURRENCY:
                return CurrencyDBContract.CurrencyEntry.CONTENT_TYPE;
            case CURRENCY_WITH_ID:
                return CurrencyDBContract.CurrencyEntry.CONTENT_ITEM_TYPE;
            case CURRENCY_WITH_RATE:
                return CurrencyDBContract.CurrencyEntry.CONTENT_TYPE;
            case RATE:
                return CurrencyDBContract.ExchangeRateEntry.CONTENT_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Access against the uri matcher to select the
        // correct table
        final int uriMatch = URI_MATCHER.match(uri);

        Uri insertedUri;
        switch (uriMatch) {
            case RATE:
                long _id = db.insert(ExchangeRateEntry.TABLE_NAME, null, values);
                // SQLiteDatabase.insert returns -1 on failure; that case is turned into an
                // exception.
                if (_id > 0) {
                    insertedUri = ExchangeRateEntry.buildExchangeRateUri(_id);
                } else {
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                }
                break;
            case CURRENCY:
                _id = db.insert(CurrencyEntry.TABLE_NAME, null, values);
                if (_id > 0) {
                    insertedUri = CurrencyEntry.buildCurrencyUri(_id);
                } else {
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        // Only notify listeners if there was a context to notify
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return insertedUri;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new CurrencyDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Users of this method are only concerned with reading the data
        final Cursor cursor;
        final String tableName;

        // Access against the uri matcher to select the correct query string
        final int uriMatch = URI_MATCHER.match(uri);

        // Each case picks the table or join for one URI shape; all others throw.
        switch (uriMatch) {
            // "currency/exchange_rate"
            case CURRENCY_WITH_RATE:
                // Caller selection, arguments and sort order are passed unchanged into the join
                // query.
                cursor = JOIN_QUERY_BUILDER.query(dbHelper.getReadableDatabase(),
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // "exchange_rate/"
            case RATE:
                tableName = ExchangeRateEntry.TABLE_NAME;
                cursor = dbHelper.getReadableDatabase().query(tableName, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            // "currency/#"
            case CURRENCY_WITH_ID:
                tableName = CurrencyEntry.TABLE_NAME;
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables(tableName);
                // Handle a query by an ID
                // need to append the id to the remaining where clause
                queryBuilder.appendWhere(CurrencyEntry._ID + "=" + uri.getLastPathSegment());
                // Caller selection and arguments are dropped for a single row query; only the id
                // limits it.
                cursor =
                        queryBuilder.query(dbHelper.getReadableDatabase(),
                                projection, null, null, null, null, sortOrder);
                break;
            // "currency/"
            case CURRENCY:
                cursor = dbHelper.getReadableDatabase().query(CurrencyEntry.TABLE_NAME,
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        // Watch the URI for changes, only if there was a context
        if (getContext() != null) {
            // Cursors get notified when the same URI is changed later through this provider.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void shutdown() {
        // Closes the database before the framework shutdown.
        dbHelper.close();
        super.shutdown();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Use the database
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Access against the uri matcher to select the correct query string
        final int uriMatch = URI_MATCHER.match(uri);

        final int rowsUpdated;
        switch (uriMatch) {
            // Both rate URIs write the same table; they differ only in how applyBatch notifies.
            case RATE_UPDATE:
            case RATE:
                // both update the exchange rate table
                rowsUpdated = db.update(ExchangeRateEntry.TABLE_NAME, values,
                        selection, selectionArgs);
                break;
            case CURRENCY:
                rowsUpdated = db.update(CurrencyEntry.TABLE_NAME, values,
                        selection, selectionArgs);
                break;
            case CURRENCY_WITH_ID:
                // need to append the id to the remaining where clause
                rowsUpdated =
                        db.update(CurrencyEntry.TABLE_NAME, values,
                        CurrencyEntry._ID + " = ?", new String[] { uri.getLastPathSegment() } );
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        if (rowsUpdated != 0) {
            // An update occurred so notify all listeners that the data at the
            // given URI has changed, but only if there was a context to notify
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return rowsUpdated;
    }
}
