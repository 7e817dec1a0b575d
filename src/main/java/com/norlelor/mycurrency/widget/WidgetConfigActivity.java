package com.norlelor.mycurrency.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.crashlytics.android.Crashlytics;
import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;
import com.norlelor.mycurrencylite.R;
import app.util.CurrencyFlags;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Configuration screen for one widget instance: picks its base currency and up to six favorites,
 * stored in default preferences under keys suffixed with the widget id.
 */
public class WidgetConfigActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    private int appWidgetId;
    private static final String COLUMNS[] = new String[]{
            "currency._id", "code", "name", "is_base_currency"
    };
    private Currency baseCurrency;
    private ArrayList<Currency> otherCurrencies, favorites;
    private FavoritesAdapter favoritesAdapter;
    private AppCompatSpinner homeCurrencySpinner;
    private ListView listView;

    @Override
    public void onBackPressed() {
        // The cancelled result still carries the widget id so the host can match it and discard
        // the unconfigured widget; it is set before the base method finishes the activity.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultValue);
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = sp.edit();
        StringBuilder sb = new StringBuilder();
        // Favorites are stored as a comma-separated code list, e.g. "USD,EUR,".
        for (Currency fav : favorites) {
            sb.append(fav.getCode());
            sb.append(',');
        }

        // Drop the trailing comma, or store a marker when no favorites were picked.
        if (sb.length() > 3) {
            sb.deleteCharAt(sb.length() - 1);
        } else {
            sb.delete(0, sb.length());
            // An empty string reads as "never configured" in getFavoriteCodes, so a marker keeps
            // "saved with no favorites" distinct.
            sb.append("favs_empty");
        }
        ed.putString("mcwidget_favorites_" + appWidgetId, sb.toString());
        // Throws if onResume returned early on a null cursor, since baseCurrency is then never
        // set.
        ed.putString("mcwidget_base_currency_" + appWidgetId, baseCurrency.getCode());
        ed.putBoolean("mcwidget_is_configured_" + appWidgetId, true);
        ed.apply();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Draw the widget before returning RESULT_OK so it shows content as soon as the host
        // places it.
        WidgetProvider.updateWidget(this, appWidgetManager, appWidgetId, null);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        otherCurrencies = new ArrayList<>();
        favorites = new ArrayList<>();
        setContentView(R.layout.widget_config_layout);
        homeCurrencySpinner = findViewById(R.id.widget_config_homecurrency_spinner);
        homeCurrencySpinner.setOnItemSelectedListener(this);

        listView = findViewById(R.id.widget_config_list);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int pos,
                            long id) {
        // Get the item that was clicked
        Currency clickedItem = (Currency) listView.getItemAtPosition(pos);

        // First look in current favorites, if it's here then un-favorite, ie un-check.
        if (favorites.contains(clickedItem)) {
            favorites.remove(clickedItem);
        } else {
            // Capped at six; the same number is passed into the toast text, so both must change
            // together.
            if (favorites.size() < 6) {
                favorites.add(clickedItem);
            } else {
                Toast.makeText(this, getString(R.string.strg_max_favorites, 6), Toast.LENGTH_SHORT).show();
            }
        }
        // Only the check marks change, so the adapter just redraws rows.
        favoritesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

        Currency selectedCurrency = (Currency) adapterView.getAdapter().getItem(pos);
        // If it's the same base currency, we don't need to update anything.
        if (selectedCurrency.equals(baseCurrency)) {
            return;
        }
        // Keeps the invariant that the base currency is never in the selectable list nor among the
        // favorites.
        otherCurrencies.remove(selectedCurrency);
        favorites.remove(selectedCurrency);
        Currency previousBaseCurrency = baseCurrency;
        // The previous base currency goes back into the list of selectable currencies.
        baseCurrency = selectedCurrency;
        otherCurrencies.add(previousBaseCurrency);
        // Relies on Currency's natural ordering to keep the list sorted after the old base is
        // appended.
        Collections.sort(otherCurrencies);
        favoritesAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read in onResume rather than onCreate, so the lists are rebuilt each time; onCreate only
        // creates them empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Load currencies
        int baseCurrencyGroupPos = 0; // by default and in case of error, the first item will be the selected.
        // Only the database base currency and favorites are offered, ordered by name.
        Cursor c = getContentResolver().query(CurrencyDBContract.CurrencyEntry.CONTENT_URI,
                COLUMNS, "is_base_currency= ? OR is_favorite= ?",
                new String[]{"1", "1"}, "name");

        if (c == null || c.getCount() == 0) {
            if (c != null) c.close();
            Crashlytics.log(WidgetConfigActivity.class.getSimpleName() + " No base currency AND no favorite currencies!");
            Crashlytics.logException(new NullPointerException("Cursor NPE fetching base currency OR favorites"));
            Toast.makeText(this, getString(R.string.error_database), Toast.LENGTH_SHORT).show();
            return;
        }

        c.moveToFirst();
        // This will hold the temporarily base currency.
        String tempBaseCurrencyCode = c.getString(1);
        // If there is a base currency in the db, this will be used instead.
        for (int i = 0; i < c.getCount(); i++) {

            // Retrieve the value of IS_BASE_CURRENCY and compare (true = 1, false = 0)
            if (c.getInt(3) == 1) {
                tempBaseCurrencyCode = c.getString(1);
                break;
            }
            c.moveToNext();
        }
        // The base currency stored for this widget, else the one found above.
        String baseCurrencyCode = sp.getString("mcwidget_base_currency_" + appWidgetId, tempBaseCurrencyCode);

        c.moveToFirst();
        ArrayList<Currency> allCurrencies = new ArrayList<>();
        for (int i = 0; i < c.getCount(); i++) {
            Currency newCurrency = new Currency(c.getLong(0), c.getString(1));
            newCurrency.name = c.getString(2);
            allCurrencies.add(newCurrency);
            // The first row is the base unless the stored base currency is found later.
            if (i == 0 || newCurrency.getCode().equalsIgnoreCase(baseCurrencyCode)) {
                baseCurrency = newCurrency;
                baseCurrencyGroupPos = i;
            }
            c.moveToNext();
        }
        c.close();

        // Every currency except the base one can be picked as favorite; both lists are rebuilt.
        otherCurrencies.clear();
        favorites.clear();
        otherCurrencies.addAll(allCurrencies);
        // Removes by index, so baseCurrencyGroupPos must match the row order in allCurrencies.
        otherCurrencies.remove(baseCurrencyGroupPos);


        // Load previous favorites
        String[] favCodes = getFavoriteCodes(appWidgetId);
        // Null means nothing stored yet; codes not present in the list, such as the "favs_empty"
        // marker, match nothing and are ignored.
        if (favCodes != null) {
            for (String favCode : favCodes) {
                for (Currency cur : otherCurrencies) {
                    if (favCode.equalsIgnoreCase(cur.getCode())) {
                        favorites.add(cur);
                    }
                }
            }
        }

        // Home currency spinner.
        CurrencySpinnerAdapter<Currency> allCurrenciesAdapter = new
                CurrencySpinnerAdapter<>(this, R.layout.spinner_row, allCurrencies.toArray(new Currency[0]));
        homeCurrencySpinner.setAdapter(allCurrenciesAdapter);
        // Shows the current base; the resulting onItemSelected call is a no-op.
        homeCurrencySpinner.setSelection(baseCurrencyGroupPos);

        // Initialize favorite list
        favoritesAdapter = new FavoritesAdapter(this, otherCurrencies, R.layout.list_item_icon_text_checkmark,
                new int[]{R.id.clist_tf_code, R.id.clist_tf_name, R.id.clist_icon, R.id.clist_checkbox});
        listView.setAdapter(favoritesAdapter);

        // Done button
        findViewById(R.id.widget_config_done_btn).setOnClickListener(this);

        // Mark the resulting widget to notify the provider we are instantiated.
        SharedPreferences.Editor ed = sp.edit();
        // The provider only redraws widgets marked both instantiated and configured.
        ed.putBoolean("mcwidget_is_instantiated_" + appWidgetId, true);
        ed.apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Splits the stored list into codes, e.g. "USD,EUR" gives ["USD","EUR"]; returns null when
     * nothing is stored.
     */
    private String[] getFavoriteCodes(int widgetId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String favorites = sp.getString("mcwidget_favorites_" + widgetId, "");
        if (favorites.equalsIgnoreCase("")) {
            return null;
        }
        return favorites.split(",");
    }

    /**
     * Custom adapter for the list of currencies to select from.  Also marks with a check a currency if it's a favorite.
     */
    private class FavoritesAdapter extends BaseAdapter {
        private final ArrayList<Currency> data;
        private final int layout;
        private final LayoutInflater inflater;
        private final int[] viewIds;

        FavoritesAdapter(Context context, ArrayList<Currency> data,
                         int layout, int[] viewIds) {
            this.layout = layout;
            this.inflater = LayoutInflater.from(context);
            this.viewIds = viewIds;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as id; ids are not stable across list changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(layout, parent, false);
            }

            Currency curData = data.get(position);

            TextView tc = v.findViewById(viewIds[0]);
            tc.setText(curData.getCode());
            TextView tn = v.findViewById(viewIds[1]);
            tn.setText(curData.name);

            bindImage(v, curData);

            // Check state comes from favorites on every bind so recycled rows never show a stale
            // mark.
            boolean isFav = favorites.contains(curData);
            CheckedTextView ctv = v.findViewById(viewIds[3]);
            ctv.setChecked(isFav);
            return v;
        }

        /**
         * Binds currency flag to their corresponding imageview.
         *
         * @param v          The "main" layout of the adapter.
         * @param currencyItem The currency currently being inflated at {@link FavoritesAdapter#getView(int, View, ViewGroup)}
         */
        private void bindImage(View v, Currency currencyItem) {
            Drawable flag = CurrencyFlags.getCurrencyFlag(currencyItem, v.getContext());
            ImageView icon = v.findViewById(R.id.clist_icon);
            icon.setImageDrawable(flag);
        }
    }
}
