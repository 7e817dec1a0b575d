/*
 * Supplies the rows of a home-screen collection widget that lists one widget's favourite
 * currencies converted from its base currency. The constructor reads the widget id, the amount to
 * convert and the display precision. onCreate and onDataSetChanged rebuild the list from the
 * per-widget preferences and the currency content provider. getViewAt turns each entry into a row
 * with flag, code and converted amount. The base currency is held apart from the list, so getCount
 * counts only the other currencies.
 */
package com.norlelor.mycurrency.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.norlelor.mycurrency.common.CurrencyConverter;
import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;
import com.norlelor.mycurrencylite.R;

import app.util.CurrencyFlags;
import app.util.DebugLog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class CurrencyListFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = DebugLog.classTag(CurrencyListFactory.class);

    private final Context context;
    private final int appWidgetId;
    private final List<Currency> currencies;
    private Currency baseCurrency;
    private final NumberFormat formatter;
    private float inputValue;
    private CurrencyConverter converter;

    /**
     * Column order must match the indices read in loadCurrencies: 0 is the id, 1 the code, 2 the
     * rate.
     */
    private static final String[] PROJECTION = new String[]{
            "currency._id",
            "code",
            "rate"
    };

    CurrencyListFactory(Context context, Intent intent) {
        this.context = context;
        // Without the extra this is INVALID_APPWIDGET_ID, and the preference keys built from it
        // end in that value.
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        this.currencies = new ArrayList<>();
        this.inputValue = 1.0F;
        if (intent.hasExtra("input_value")) {
            this.inputValue = intent.getFloatExtra("input_value", this.inputValue);
        }
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this.context.getApplicationContext());
        String prefsPrecision = sharedPrefs.getString("prefs_precision_key", "2");
        // Throws NumberFormatException if the stored precision is not an integer string.
        int precision = Integer.parseInt(prefsPrecision);
        this.formatter = NumberFormat.getInstance();
        // Equal minimum and maximum fraction digits fix the decimals: with precision 2, 3.5 prints
        // as 3.50 and 1.239 as 1.24, with separators from the default locale.
        this.formatter.setMaximumFractionDigits(precision);
        this.formatter.setMinimumFractionDigits(precision);
    }

    /**
     * Only adds to currencies and sets baseCurrency when found, so a reload must start from an
     * empty list and a null base, as onDataSetChanged does.
     */
    private void loadCurrencies() {

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        List<String> favList = new ArrayList<>();
        String prefKey = "mcwidget_favorites_" + appWidgetId;
        String favorites = sharedPrefs.getString(prefKey, null);

        // "favs_empty" marks a widget with no favourites, leaving only the base code in the query.
        if ((favorites != null) && !favorites.equalsIgnoreCase("favs_empty")) {
            favList.addAll(Arrays.asList(favorites.split(",")));
        }

        String baseCodePrefKey = "mcwidget_base_currency_" + appWidgetId;
        String baseCurCode = sharedPrefs.getString(baseCodePrefKey, "");
        // The base code is always queried, even when it is the empty default, so the IN list has
        // at least one placeholder: favourites "USD,EUR" and base "GBP" give "code IN (?,?,?)".
        favList.add(baseCurCode);

        Uri currencyWithRateUri = CurrencyDBContract.CurrencyEntry.buildCurrencyWithRateUri();
        String selection = "code IN ("
                + TextUtils.join(",", Collections.nCopies(favList.size(), "?")) + ")";

        Cursor currencyCursor = context.getContentResolver()
                .query(currencyWithRateUri, PROJECTION, selection, favList.toArray(new String[0]), null);

        if (currencyCursor != null) {
            currencyCursor.moveToFirst();
            for (int i = 0; i < currencyCursor.getCount(); i++) {
                String code = currencyCursor.getString(1);
                long id = currencyCursor.getLong(0);
                double rate = currencyCursor.getDouble(2);
                // The base match ignores case, while favourites are matched by exact list
                // membership.
                if (baseCurCode.equalsIgnoreCase(code)) {
                    baseCurrency = new Currency(id, code);
                    baseCurrency.rate = rate;
                } else if (favList.contains(code)) {
                    Currency currency = new Currency(id, code);
                    currency.rate = rate;
                    currencies.add(currency);
                }
                currencyCursor.moveToNext();
            }
            currencyCursor.close();
        }
        // With no matching base row, the first favourite the cursor returned becomes the base and
        // is removed from the rows.
        if (baseCurrency == null && currencies.size() > 0) {
            baseCurrency = currencies.remove(0);
        }
    }

    @Override
    public int getCount() {
        return currencies.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids are the row positions.
        return i;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Currency currency = currencies.get(position);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_line);

        Drawable drawable = CurrencyFlags.getCurrencyFlag(currency, context);
        // The cast needs the flag drawable to be a BitmapDrawable.
        remoteViews.setImageViewBitmap(R.id.widget_line_icon, ((BitmapDrawable) drawable).getBitmap());
        remoteViews.setTextViewText(R.id.widget_line_code, currency.getCode());
        // converter is created in onCreate, so rows can only be built after it has run.
        double converted = converter.convert(inputValue, baseCurrency, currency);
        remoteViews.setTextViewText(R.id.widget_line_rate, formatter.format(converted));

        // Empty fill-in intent for clicks on the line container
        Intent fillInIntent = new Intent();
        remoteViews.setOnClickFillInIntent(R.id.widget_line_container, fillInIntent);
        return remoteViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        // Both the data and the converter are ready before any getViewAt call.
        loadCurrencies();
        this.converter = new CurrencyConverter();
    }

    @Override
    public void onDataSetChanged() {
        // Clearing the calling identity makes the provider query run as this app rather than as
        // the binder caller; the saved token puts the caller's identity back afterwards.
        final long identityToken = Binder.clearCallingIdentity();
        currencies.clear();
        baseCurrency = null;
        loadCurrencies();
        Binder.restoreCallingIdentity(identityToken);
    }

    @Override
    public void onDestroy() {
        currencies.clear();
        baseCurrency = null;
    }
}
