/*
 * Checks where and when ads appear. The banner placement is tested with and without an ad-free
 * promo, delivered by broadcast or stored before launch. The interstitial before the converter
 * depends on the stored launch count, and the converter still opens when offline. A further test
 * covers the interstitial shown before currency selection opens. Each test counts visible ad views
 * or inspects the next activity the shadows record as started.
 */
package com.norlelor.mycurrency.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norlelor.mycurrency.AppHost;
import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrency.activities.SplashScreenActivity;
import com.norlelor.mycurrency.selection.CurrencySelectionActivity;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.SecurePreferences;
import com.norlelor.preferences.TypedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The application context shares its preferences with the launched activities, so values set
     * here reach them.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.installProviders();
    }

    /**
     * Counts the visible children of an ad container; a container with hidden ad views counts 0.
     */
    private static int adsIn(MainActivity main, int container) {
        ViewGroup group = main.findViewById(container);
        int shown = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            shown += group.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void bannerAtTheBottomUntilThePromoArrives() {
        MainActivity main = AppHost.launch(MainActivity.class).get();
        // Idling two seconds of main-looper time gives the banner time to load and show.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, adsIn(main, R.id.banner_ad_container_bottom));
        assertEquals(0, adsIn(main, R.id.banner_ad_container_top));

        // The license broadcast carries promo status 1 and hides the banner on a screen that is
        // already open.
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("com.norlelor.mycurrency.intent.action.FINISHED_LICENSE_UPDATE")
                        .putExtra("com.norlelor.mycurrency.intent.extra.PROMO_CODE_LICENSE", 1L));
        ShadowLooper.idleMainLooper();
        assertEquals(0, adsIn(main, R.id.banner_ad_container_bottom));

        // an ad-free promo held from the start shows no banner at all
        new SecurePreferences(context, R.string.promo_code_status_file).setLong(R.string.cfg_promo_code_status, 1L);
        MainActivity promo = AppHost.launch(MainActivity.class).get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, adsIn(promo, R.id.banner_ad_container_bottom));
    }

    @Test
    public void appStartInterstitialAfterEnoughLaunches() {
        // This launch only adds to the launch count. The low count makes the splash screen start
        // its next activity right away, with no ad.
        AppHost.launch(MainActivity.class);
        SplashScreenActivity early = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        assertNotNull(Shadows.shadowOf(early).getNextStartedActivity());

        // With six launches stored, the splash screen waits on an interstitial instead of moving
        // on at create.
        new TypedPreferences(context).setLong(R.string.prefs_app_launches, 6L);
        ActivityController<SplashScreenActivity> starting = Robolectric.buildActivity(SplashScreenActivity.class).create();
        SplashScreenActivity splash = starting.get();
        // the ad is loaded and shown first; closing it goes on to the converter
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        // Starting, resuming and idling let the ad run to the point where the converter is
        // started.
        starting.start().resume();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The converter is told it was opened by an app start.
        assertEquals(true, next.getBooleanExtra("com.norlelor.mycurrency.intent.extra.IS_APP_START", false));

        // offline the ad fails to load and the converter opens all the same
        Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // setup() runs create, start and resume in one call.
        SplashScreenActivity offline = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(Shadows.shadowOf(offline).getNextStartedActivity());
    }

    @Test
    public void interstitialBeforeAddingACurrency() {
        // Nine stored launches are enough for an interstitial before the selection screen.
        new TypedPreferences(context).setLong(R.string.prefs_app_launches, 9L);
        MainActivity main = AppHost.launch(MainActivity.class).get();
        // Menu item 1 is the action that opens currency selection.
        Shadows.shadowOf(main).clickMenuItem(1);
        // Nothing starts at the click itself; the selection screen opens only after the looper
        // runs the ad step.
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        assertEquals(CurrencySelectionActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
