package com.norlelor.mycurrency.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.EditText;

import com.norlelor.mycurrency.calculator.NumpadController;
import com.norlelor.mycurrency.common.DecimalKeyListener;
import com.norlelor.mycurrencylite.R;

/**
 * Amount entry screen for a widget; dismissing the numpad pushes the value to the widget.
 */
public abstract class WidgetInputActivity2 extends Activity implements NumpadController.DismissListener {

    private int appWidgetId;
    private EditText amountField;

    @Override
    public void onDismiss() {
        EditText amountField = this.amountField;
        // The numpad controller is expected to store the amount as a Double in the field's tag; a
        // null or other type throws here.
        float inputValue = ((Double) amountField.getTag()).floatValue();
        Bundle extras = new Bundle(1);
        extras.putFloat("input_value", inputValue);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Passes the amount as "input_value", the extra that CurrencyListFactory reads.
        WidgetProvider.updateWidget(this, appWidgetManager, appWidgetId, extras);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_input_layout);
        this.amountField = findViewById(R.id.widget_input_amount);
        // TYPE_NULL stops the soft keyboard so input comes only from the numpad view.
        amountField.setInputType(InputType.TYPE_NULL);
        KeyListener keyListener = new DecimalKeyListener();
        amountField.setKeyListener(keyListener);
        View numpadView = findViewById(R.id.numpad_view);
        NumpadController numpadController = new NumpadController(amountField, numpadView);
        numpadController.setDismissListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen abandons entry rather than keeping a stale dialog over the home
        // screen.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read on every resume so a new intent for another widget id is picked up; missing
            // extras give INVALID_APPWIDGET_ID.
            appWidgetId = extras.getInt(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }
    }
}
