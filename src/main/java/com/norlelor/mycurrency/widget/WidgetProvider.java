/*
 * Draws and refreshes the home-screen currency widgets. updateWidget builds a full RemoteViews for
 * one widget from its stored amount and base currency plus the global precision. It binds the
 * widget's list to CurrencyWidgetService and wires the amount, the list and the update button to
 * the input screen, the main screen and a rates-refresh broadcast. onUpdate and the sync
 * broadcasts in onReceive redraw only widgets whose configured and instantiated flags are both
 * set, and onDeleted clears a widget's keys. During a sync, showUpdatingState swaps the update
 * button for a progress bar until the finished broadcast triggers a full redraw.
 */
package com.norlelor.mycurrency.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.model.sync.BackgroundRatesSyncService;
import com.norlelor.mycurrencylite.R;
import app.util.CurrencyFlags;
import app.util.DebugLog;

import java.text.NumberFormat;

public class WidgetProvider extends AppWidgetProvider {

    private static final String TAG = DebugLog.classTag(WidgetProvider.class);

    /**
     * Updates the given instance of the widget.
     *
     * @param context
     *            The context where to access resources.
     * @param appWidgetManager
     *            The app widget manager.
     * @param appWidgetId
     *            The widget id to be updated.
     * @param newOptions
     *            Optional new input amount.
     */
    public static void updateWidget(Context context,
                                    AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context
                .getApplicationContext());

        // This is the last stored amount for this widget, or 1 when none has been saved yet.
        float amount = sp.getFloat("mcwidget_amount_" + appWidgetId, 1f);
        // A value from the input screen replaces the stored amount and is persisted, so later
        // redraws with null options keep it. For example, entering 25 saves 25.0 under
        // mcwidget_amount_<id>.
        if (newOptions != null && newOptions.containsKey("input_value")) {
            amount = newOptions.getFloat("input_value", 1f);
            sp.edit().putFloat("mcwidget_amount_" + appWidgetId, amount).apply();
        }

        String precisionStr = sp.getString("prefs_precision_key", "2");
        // The precision preference is stored as a string, and parseInt throws on non-numeric text.
        // With 2, an amount of 1.5 is shown as 1.50 in the default locale's format.
        int precision = Integer.parseInt(precisionStr);
        NumberFormat numFormat = NumberFormat.getInstance();
        numFormat.setMinimumFractionDigits(precision);
        numFormat.setMaximumFractionDigits(precision);

        // Create intent for ListView (should be received at CurrencyWidgetService )
        Intent listWidgetIntent = new Intent(context, CurrencyWidgetService.class);
        listWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        listWidgetIntent.putExtra("input_value", amount);
        // Intent equality ignores extras, so putting the intent's own URI form in its data makes
        // each widget's intent distinct. Without this, widgets could share one list factory.
        listWidgetIntent.setData(Uri.parse(listWidgetIntent.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        views.setRemoteAdapter(R.id.app_widget_list, listWidgetIntent);

        // Set header with home currency

        // Get the home currency code.
        String homeCurrencyCode = sp.getString("mcwidget_base_currency_" + appWidgetId, "");

        // A Currency holding only a code, with id -1, is enough to look up the header flag. The
        // code is empty when no base currency was stored.
        Currency homeCurrency = new Currency(-1, homeCurrencyCode);

        views.setTextViewText(R.id.widget_hc_code, homeCurrencyCode);
        // The cast needs the flag lookup to return a BitmapDrawable so its bitmap can be taken.
        views.setImageViewBitmap(R.id.widget_hc_img, ((BitmapDrawable)CurrencyFlags.getCurrencyFlag(homeCurrency, context)).getBitmap());

        // Set input field
        views.setTextViewText(R.id.widget_amount, numFormat.format(amount));

        // Card top click
        Intent inputIntent = new Intent(context, WidgetInputActivity.class);
        inputIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Store the parameters for that widget
        inputIntent.setData(Uri.parse(listWidgetIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // With request code 0 and FLAG_UPDATE_CURRENT, identical intents would share one
        // PendingIntent. The per-widget data URI set above keeps each widget's intent, and the
        // widget id it carries, separate.
        PendingIntent pOpenInput = PendingIntent.getActivity(context, 0, inputIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_amount, pOpenInput);

        // Assign a click listener on the whole listview
        Intent clickIntentTemplate = new Intent(context, MainActivity.class);
        // This is a template for the list rows; each row's fill-in intent is merged into it when
        // the row is tapped.
        PendingIntent clickPendingIntentTemplate = PendingIntent
                .getActivity(context, 0, clickIntentTemplate,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.app_widget_list, clickPendingIntentTemplate);

        // Update button requests a rates refresh
        Intent forceUpdateIntent = new Intent(context, WidgetProvider.class);
        // onReceive matches this action to request a rates sync.
        forceUpdateIntent.setAction("com.norlelor.mycurrency.intent.action.REQUEST_RATES_UPDATE");
        PendingIntent pRequestUpdate = PendingIntent.getBroadcast(context, 0, forceUpdateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_update_button, pRequestUpdate);
        // Reset state
        views.setViewVisibility(R.id.widget_update_button, View.VISIBLE);
        // This clears any progress state left by showUpdatingState, because this full update
        // replaces the whole layout.
        views.setViewVisibility(R.id.widget_progress_bar, View.GONE);

        // Refresh the list data and apply the views.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
                R.id.app_widget_list);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor ed = sp.edit();
        // Removes all five per-widget keys written here and by the configuration screen, so
        // nothing stays stored for deleted ids.
        for(int widgetId : appWidgetIds){
            ed.remove("mcwidget_favorites_" + widgetId);
            ed.remove("mcwidget_base_currency_" + widgetId);
            ed.remove("mcwidget_is_configured_" + widgetId);
            ed.remove("mcwidget_is_instantiated_" + widgetId);
            ed.remove("mcwidget_amount_" + widgetId);
        }
        ed.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still routes the standard widget broadcasts to onUpdate and onDeleted
        // before the custom actions are checked.
        super.onReceive(context, intent);

        DebugLog.logDebug(TAG, "onReceive: " + intent);

        // Only the refresh request is matched ignoring case; the start and finish actions must
        // match exactly.
        if ("com.norlelor.mycurrency.intent.action.REQUEST_RATES_UPDATE".equalsIgnoreCase(intent
                .getAction())) {
            // Request a rates update
            BackgroundRatesSyncService.scheduleForegroundUpdate();
        } else if ("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE".equals(intent.getAction())
                || "com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE".equals(intent.getAction())) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

            // The ids come from the manager rather than the intent, so every placed instance of
            // this provider is visited.
            final int appWidgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), WidgetProvider.class));
            for(int id : appWidgetIds) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                boolean isConfigured = sp.getBoolean("mcwidget_is_configured_" + id, false);
                boolean isInstantiated = sp.getBoolean("mcwidget_is_instantiated_" + id, false);

                // A widget whose configuration screen has not stored its settings and marked it
                // configured is skipped, along with the invalid id.
                if(id == AppWidgetManager.INVALID_APPWIDGET_ID || !isConfigured || !isInstantiated){
                    continue;
                }
                if("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE".equals(intent.getAction())){
                    showUpdatingState(context, appWidgetManager, id);
                }else if("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE".equals(intent.getAction())) {
                    // A finished sync redraws the widget fully, which also hides the progress bar
                    // again.
                    updateWidget(context, appWidgetManager, id, null);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        DebugLog.logDebug(TAG, "onUpdate: " );

        // Update each of the widgets with the remote adapter
        for (int i = 0; i < appWidgetIds.length; i++) {

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            boolean isConfigured = sp.getBoolean("mcwidget_is_configured_" + appWidgetIds[i], false);
            boolean isInstantiated = sp.getBoolean("mcwidget_is_instantiated_" + appWidgetIds[i], false);

            // This is the same gate as in onReceive, so widgets that are unconfigured or not yet
            // instantiated are left untouched.
            if(appWidgetIds[i] == AppWidgetManager.INVALID_APPWIDGET_ID || !isInstantiated || !isConfigured){
                continue;
            }

            updateWidget(context, appWidgetManager, appWidgetIds[i], null);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Shows the progress bar in place of the update button.
     */
    public static void showUpdatingState(Context context, AppWidgetManager appWidgetManager, int widgetId){
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        views.setViewVisibility(R.id.widget_update_button, View.GONE);
        views.setViewVisibility(R.id.widget_progress_bar, View.VISIBLE);
        // A partial update merges these two visibility changes into the current views instead of
        // replacing them, so the list, header and click handlers stay as the last full update left
        // them.
        appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
    }
}
