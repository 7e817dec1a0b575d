/*
 * Hands each widget list a CurrencyListFactory built from the application context and the binding
 * intent.
 */
package com.norlelor.mycurrency.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CurrencyWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CurrencyListFactory(getApplicationContext(), intent);
    }
}
