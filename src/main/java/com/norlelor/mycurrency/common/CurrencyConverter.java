package com.norlelor.mycurrency.common;

import app.util.DebugLog;

import com.norlelor.mycurrency.currency.Currency;

public class CurrencyConverter {

    private static final String TAG = DebugLog.classTag(CurrencyConverter.class);

    public double convert(double value, Currency currencyFrom, Currency currencyTo) {

        if (currencyFrom.getCode().equalsIgnoreCase(currencyTo.getCode())) {
            //the app requested a conversion from one currency to the same currency. This is not an error but shouldn't be done
            DebugLog.logWarning(TAG, "from and to currency are the same: (" + currencyFrom.getCode() + "," + currencyTo.getCode() + ")");
        }

        // Rates are relative to one common base, so the amount goes to the base and then to the
        // target: with from 2.0 and to 3.0, the factor is 1/2*3 = 1.5.
        double conversionRate = 1.0 / currencyFrom.rate * currencyTo.rate;

        return conversionRate * value;
    }
}
