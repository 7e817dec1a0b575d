/*
 * Home-screen widget provider that shows an amount in a base currency and its conversion into a
 * list of favourite currencies, one line each. Per-widget state lives in default SharedPreferences
 * under keys suffixed with the widget id: base currency, comma-separated favourites, and
 * configured and instantiated flags. onUpdate redraws only widgets whose flags are both set,
 * onDeleted clears their keys, and the static updateWidget builds and pushes the RemoteViews.
 */
package com.norlelor.mycurrency.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.norlelor.mycurrency.common.AppSettings;
import com.norlelor.mycurrency.common.MyCurrencyApp;
import com.norlelor.mycurrencylite.R;

import java.text.NumberFormat;
import java.util.Locale;

public class MyCurrencyWidgetProvider extends AppWidgetProvider {
    /**
     * Built once per provider instance from the stored precision.
     */
    private final NumberFormat numberFormat;
    public double rate = 1.0d;

    public MyCurrencyWidgetProvider() {
        final Context mContext = MyCurrencyApp.getContext();
        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The precision preference is stored as a string, so a non-numeric value makes parseInt
        // throw. The same value sets both minimum and maximum fraction digits, giving a fixed
        // number of decimals.
        final int precision = Integer.parseInt(mSharedPrefs.getString("prefs_precision_key", "2"));
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(precision);
        numberFormat.setMinimumFractionDigits(precision);
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager,
                         final int[] appWidgetIds) {
        // Settings are reloaded first so the conversions in updateWidget use current rates.
        AppSettings.getInstance().reload();
        for (int appWidgetId : appWidgetIds) {
            SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyCurrencyApp.getContext());
            boolean configured = mSharedPrefs.getBoolean("mcwidget_is_configured_" + appWidgetId, false);
            boolean instantiated = mSharedPrefs.getBoolean("mcwidget_is_instantiated_" + appWidgetId, false);
            // Only widgets that are valid, instantiated and configured get redrawn; the rest are
            // left as they are.
            boolean deleted = appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID;

            if (!deleted && instantiated && configured && instantiated) {
                updateWidget(context, appWidgetManager, appWidgetId, null);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyCurrencyApp.getContext());
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        for (int id : appWidgetIds) {
            editor.remove("mcwidget_favorites_" + id);
            editor.remove("mcwidget_base_currency_" + id);
            editor.remove("mcwidget_is_configured_" + id);
            editor.remove("mcwidget_is_instantiated_" + id);
        }
        // All four keys for every deleted id are removed in one batched write.
        editor.apply();
    }

    /**
     * Redraws a single widget. extras may be null, in which case the amount defaults to 1.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId, Bundle extras) {
        double input = 1d;
        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyCurrencyApp.getContext());
        String code = mSharedPrefs.getString("mcwidget_base_currency_" + appWidgetId, "");
        // With no base currency stored for this widget, the first row flagged as home currency is
        // used; if the query finds none, code stays empty.
        if (code.equalsIgnoreCase("")) {
            Uri uri = MyCurrencyApp.getInstance().getCurrenciesUri();
            String[] projection = new String[]{"_id", "isoCode"};
            String selection = "homeCurrency= 1";
            Cursor c = context.getContentResolver().query(uri, projection, selection, null, null);
            if (c.moveToFirst()) {
                code = c.getString(c.getColumnIndex("isoCode"));
            }
            c.close();
        }
        String favorites = mSharedPrefs.getString("mcwidget_favorites_" + appWidgetId, null);
        String favs[] = new String[0];
        // "favs_empty" marks an empty list, and a missing key also leaves no lines. For example
        // "USD,EUR" becomes two lines.
        if (favorites != null && !favorites.equalsIgnoreCase("favs_empty")) {
            favs = favorites.split(",");
        }
        if (extras != null) {
            input = extras.getDouble("input_value", 1);
        }
        RemoteViews updateViews;
        final int precision = Integer.parseInt(mSharedPrefs.getString("prefs_precision_key", "2"));
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(precision);
        numberFormat.setMinimumFractionDigits(precision);
        updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        updateViews.setTextViewText(R.id.widget_hc_code, code);
        // Flag drawables are found by name, so "USD" looks up flag_usd; getIdentifier returns 0
        // when no such drawable exists.
        int resID = context.getResources().getIdentifier("flag_" + code.toLowerCase(Locale.ENGLISH), "drawable", context.getPackageName());
        updateViews.setImageViewResource(R.id.widget_hc_img, resID);
        updateViews.setTextViewText(R.id.widget_amount, numberFormat.format(input));

        Intent convertIntent = new Intent(context, WidgetInputActivity.class);
        convertIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // PendingIntent matching ignores extras, so the intent's own URI, which contains the
        // widget id, is set as its data. Without it, every widget would share one request-code-0
        // PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the id of the last widget drawn.
        Uri data = Uri.parse(convertIntent.toUri(Intent.URI_INTENT_SCHEME));
        convertIntent.setData(data);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, convertIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.widget_input_btn, pendingIntent);
        updateViews.setOnClickPendingIntent(R.id.widget_amount, pendingIntent);

        Intent configIntent = new Intent(context, WidgetConfigActivity.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Reuses the convert intent's URI, which is already unique per widget id, to keep each
        // widget's configure PendingIntent separate.
        configIntent.setData(Uri.parse(convertIntent.toUri(Intent.URI_INTENT_SCHEME)));
        pendingIntent = PendingIntent.getActivity(context, 0, configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.widget_config_btn, pendingIntent);

        // Cleared first because addView appends; without this, every update would stack another
        // copy of the lines.
        updateViews.removeAllViews(R.id.widget_converted_lines);
        RemoteViews lineView;
        // One divider RemoteViews instance is added after every line, including the last.
        RemoteViews divider = new RemoteViews(context.getPackageName(), R.layout.widget_divider);
        for (int i = 0; i < favs.length; i++) {
            lineView = new RemoteViews(context.getPackageName(), R.layout.widget_line);
            resID = context.getResources().getIdentifier("flag_" + favs[i].toLowerCase(Locale.ENGLISH),
                    "drawable", context.getPackageName());
            lineView.setImageViewResource(R.id.widget_line_icon, resID);
            lineView.setTextViewText(R.id.widget_line_code, favs[i]);
            // Converts the current amount from the base code to this favourite, formatted with the
            // same precision as the amount.
            double converted = AppSettings.getInstance().convert(input, code, favs[i]);
            lineView.setTextViewText(R.id.widget_line_rate, numberFormat.format(converted));
            updateViews.addView(R.id.widget_converted_lines, lineView);
            updateViews.addView(R.id.widget_converted_lines, divider);
        }

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }
}
