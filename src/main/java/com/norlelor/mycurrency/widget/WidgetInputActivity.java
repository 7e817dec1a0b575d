/*
 * Collects an amount for one widget through an on-screen numpad and passes it to
 * WidgetProvider.updateWidget, which saves the amount and redraws that widget. onCreate wires the
 * field and the numpad and may add one ad view. onResume reads the widget id, which onDismiss
 * needs. The activity finishes after sending the value and also on any pause.
 */
package com.norlelor.mycurrency.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norlelor.mycurrency.ads.AdRequestFactory;
import com.norlelor.mycurrency.calculator.NumpadController;
import com.norlelor.mycurrency.common.DecimalKeyListener;
import com.norlelor.mycurrencylite.R;
import app.promo.PromoCodeChecker;

/**
 * Amount entry screen for a widget; dismissing the numpad pushes the value to the widget. Adds an
 * ad under it, chosen by remote config, unless a promo status is held.
 */
public class WidgetInputActivity extends Activity implements NumpadController.DismissListener {

    /**
     * Set in onResume from the launching intent; it holds INVALID_APPWIDGET_ID when the extra is
     * absent.
     */
    private int appWidgetId;
    private EditText amountField;

    @Override
    public void onDismiss() {
        // The field's tag must hold a Double with the entered amount. It is narrowed to float
        // because the widget stores amounts as floats.
        float inputValue = ((Double) amountField.getTag()).floatValue();
        // updateWidget checks for the input_value key, then replaces and persists the stored
        // amount.
        Bundle extras = new Bundle(1);
        extras.putFloat("input_value", inputValue);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        WidgetProvider.updateWidget(this, appWidgetManager, appWidgetId, extras);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen closes whenever it loses the foreground, so leaving without dismissing the
        // numpad sends nothing to the widget.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }
    }

    private void loadBannerAd(FrameLayout adContainer) {
        final AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adContainer.addView(adView);
        adView.loadAd(AdRequestFactory.newRequest());
    }

    private void loadNativeExpressAd(FrameLayout adContainer) {
        float density = getResources().getDisplayMetrics().density;

        NativeExpressAdView adView = new NativeExpressAdView(this);
        adView.setAdUnitId("YOUR_NATIVE_EXPRESS_AD_UNIT_ID");

        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        // Full screen width in dp, fixed height.
        AdSize s = new AdSize((int) (p.x / density), 100);
        // For example, a 1080 px wide display at density 3.0 gives an ad of 360 by 100 dp.
        adView.setAdSize(s);

        adContainer.addView(adView);
        adView.loadAd(AdRequestFactory.newRequest());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_input_layout);
        this.amountField = findViewById(R.id.widget_input_amount);
        amountField.setInputType(InputType.TYPE_NULL);
        KeyListener keyListener = new DecimalKeyListener();
        amountField.setKeyListener(keyListener);
        View numpadView = findViewById(R.id.numpad_view);
        // The controller drives the amount field from the numpad view and calls onDismiss when the
        // numpad closes.
        NumpadController numpadController = new NumpadController(amountField, numpadView);
        numpadController.setDismissListener(this);

        // Holders of this promo status get no ad; the numpad setup above runs in every case.
        if (PromoCodeChecker.hasPromoStatus(1L, this))
            return;

        // Firebase Remote Config
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (firebaseRemoteConfig.getBoolean("widget_input_ads_on")) {
            // Only these two format strings add an ad. Any other value, or none, leaves the
            // container empty.
            if ("admob_native_express".equals(firebaseRemoteConfig.getString("widget_input_ad_format"))) {
                FrameLayout adContainer = findViewById(R.id.ad_container);
                loadNativeExpressAd(adContainer);
            }
            else if ("admob_banner".equals(firebaseRemoteConfig.getString("widget_input_ad_format"))) {
                FrameLayout adContainer = findViewById(R.id.ad_container);
                loadBannerAd(adContainer);
            }
        }
    }
}
