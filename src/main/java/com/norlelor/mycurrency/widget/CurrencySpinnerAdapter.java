/*
 * Renders spinner rows from one row layout that holds a name, a code and a flag image, and uses
 * the same rows for the closed spinner and its dropdown. Each item is shown by its runtime type: a
 * CharSequence as plain text with a flag found by resource name, a Currency with its name, code
 * and flag, and any other object by its toString.
 */
package com.norlelor.mycurrency.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrencylite.R;
import app.util.CurrencyFlags;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CurrencySpinnerAdapter<T> extends ArrayAdapter<T> {

    private final int layoutRes;
    private final LayoutInflater inflater;
    private final Context context;

    public CurrencySpinnerAdapter(Context context, int layout,
                                  T[] currencies) {
        // Arrays.asList returns a fixed-size list, so adding items to or removing items from this
        // adapter throws.
        this(context, layout, Arrays.asList(currencies));
    }

    public CurrencySpinnerAdapter(Context context, int layout, List<T> currencies) {
        super(context, layout, currencies);
        this.layoutRes = layout;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getDropDownView(int pos, View convertView, ViewGroup parent) {
        // Dropdown rows reuse the same layout and binding as the selected view.
        return getView(pos, convertView, parent);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is rebound in place; a new row is inflated only when none is passed, and
        // it is not attached to the parent.
        if (v == null) {
            v = inflater.inflate(layoutRes, parent, false);
        }

        TextView curName = v.findViewById(R.id.text_base_currency_name);
        TextView curCode = v.findViewById(R.id.text_base_currency_code);
        ImageView curImage = v.findViewById(R.id.image_base_currency);

        T curData = getItem(pos);
        if (curData instanceof CharSequence) {
            CharSequence item = (CharSequence) curData;
            curName.setText(item);
            // The drawable is found by name, so "EUR" becomes flag_eur; Locale.ENGLISH keeps
            // locales such as Turkish from altering letters when lowercasing. This branch leaves
            // the code field untouched.
            int res = context.getResources().getIdentifier(
                    "flag_" + item.toString().toLowerCase(Locale.ENGLISH), "drawable", context.getPackageName());
            curImage.setImageDrawable(ContextCompat.getDrawable(context, res));
        } else if (curData instanceof Currency) {
            Currency item = (Currency) curData;
            curName.setText(item.name);
            curCode.setText(item.getCode());
            curImage.setImageDrawable(CurrencyFlags.getCurrencyFlag(item, this.context));
        } else if (curData != null) {
            curName.setText(curData.toString());
        }

        return v;
    }
}
