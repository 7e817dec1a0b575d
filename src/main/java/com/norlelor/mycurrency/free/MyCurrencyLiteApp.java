/*
 * Non-premium application class that hands new g and MoPub instances to e.a on startup, then
 * creates a RateUpdater and registers itself as its listener. Settings changes trigger a rate
 * update, and each finished update is passed on, with its time value, to every AppListener held in
 * the listeners collection inherited from MyCurrencyApp.
 */
package com.norlelor.mycurrency.free;

import a.a.a.a.e;

import android.graphics.drawable.Drawable;

import com.b.a.g;
import com.mopub.common.MoPub;
import com.norlelor.updater.ListenerRegistry;
import com.norlelor.updater.RateUpdater;
import com.norlelor.mycurrency.common.AppListener;
import com.norlelor.mycurrency.common.MyCurrencyApp;
import com.norlelor.mycurrencylite.R;

public class MyCurrencyLiteApp extends MyCurrencyApp implements ListenerRegistry {
    private RateUpdater rateUpdater;

    @Override
    public void onCreate() {
        super.onCreate();

        g kit = new g();
        MoPub mopub = new MoPub();
        // Runs before the rate updater exists, right after the superclass has finished its own
        // onCreate.
        e.a(this, kit, mopub);

        // onSettingsChanged and getVersionCode dereference this field, so they depend on onCreate
        // having run first.
        rateUpdater = new RateUpdater(this);
        rateUpdater.setListener(this);
    }

    @Override
    public void onSettingsChanged() {
        rateUpdater.update();
    }

    @Override
    public String getAuthority() {
        return "com.norlelor.mycurrency.lite.contentprovider";
    }

    @Override
    public Drawable getIcon() {
        return getResources().getDrawable(R.drawable.icon);
    }

    @Override
    public String getVersionName() {
        return "market://details?id=com.norlelor.mycurrencylite";
    }

    @Override
    public boolean isPremium() {
        return false;
    }

    @Override
    public long getVersionCode() {
        // Returns the rate updater's last update value.
        return rateUpdater.getLastUpdate();
    }

    @Override
    public void addListener(AppListener listener) {
        // listeners is declared in the superclass; this class only adds to and removes from it.
        listeners.add(listener);
    }

    @Override
    public void removeListener(AppListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onUpdateAction(RateUpdater manager, int action) {
        // Nothing to do
    }

    @Override
    public void onRatesUpdated(RateUpdater manager, long millis) {
        // Each registered listener receives the same millis value; with no listeners registered
        // the update is simply dropped.
        for (AppListener listener : listeners) {
            listener.onUpdated(millis);
        }
    }
}
