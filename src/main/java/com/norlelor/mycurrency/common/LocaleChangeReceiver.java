/*
 * Refreshes the stored currency names when a locale change broadcast arrives, ignoring any other
 * action, by opening the currency database helper for writing, running its name update and closing
 * it.
 */
package com.norlelor.mycurrency.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlelor.mycurrency.model.database.CurrencyDatabaseHelper;

public class LocaleChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) return;

        CurrencyDatabaseHelper helper = new CurrencyDatabaseHelper(context);

        helper.updateCurrencyNames(helper.getWritableDatabase());
        helper.close();
    }
}
