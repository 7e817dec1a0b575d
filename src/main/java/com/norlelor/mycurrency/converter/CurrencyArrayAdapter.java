/*
 * Spinner adapter that holds on to the very list it was built with, so callers can read and change
 * that list through getCurrencies.
 */
package com.norlelor.mycurrency.converter;

import android.content.Context;

import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.widget.CurrencySpinnerAdapter;

import java.util.List;

/**
 * The base-currency spinner's adapter over a list that it changes in place.
 */
public class CurrencyArrayAdapter extends CurrencySpinnerAdapter<Currency> {

    /**
     * The same object that was passed to the superclass, not a copy.
     */
    private final List<Currency> currencies;

    public CurrencyArrayAdapter(Context context, int layout, List<Currency> currencies) {
        super(context, layout, currencies);
        this.currencies = currencies;
    }

    public List<Currency> getCurrencies() {
        return currencies;
    }
}
