/*
 * Checks MainActivity's navigation drawer and the about screen under Robolectric. Drawer entries
 * are chosen by calling the activity's item-selected listener with the menu item, and each
 * resulting screen is read from the next started intent rather than launched. The about screen is
 * the exception: it is built from that intent so its list rows can be tapped, its web pages loaded
 * and its drawer locked and unlocked.
 */
package com.norlelor.mycurrency.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.norlelor.mycurrency.AppHost;
import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrency.info.InfoActivity;
import com.norlelor.mycurrency.settings.SettingsActivity;
import com.norlelor.mycurrencylite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NavigationAndAboutTest {

    private MainActivity main;

    @Before
    public void setUp() {
        AppHost.installProviders();
        main = AppHost.launch(MainActivity.class).get();
    }

    /**
     * Calls the listener directly instead of tapping the drawer; the activity must implement
     * OnNavigationItemSelectedListener, or the cast fails.
     */
    private static void navigate(android.app.Activity activity, int item) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        ((NavigationView.OnNavigationItemSelectedListener) activity).onNavigationItemSelected(menu.findItem(item));
    }

    /**
     * Robolectric removes the intent it returns, so each call yields the next screen started.
     */
    private Intent next(android.app.Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerOpensScreensAndBackClosesItFirst() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open closes the drawer and must not finish the activity.
        main.onBackPressed();
        // the closing slide runs on drawn frames
        for (int frame = 0; frame < 60; frame++) {
            // The loop runs 60 frames of 16 ms, about one second, and computeScroll steps the
            // slide on each frame.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        navigate(main, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), next(main).getComponent().getClassName());
        // Opening settings also finishes the main activity.
        assertTrue(main.isFinishing());

        navigate(main, R.id.nav_rate_app);
        // With no app able to open the store link, a toast is shown instead of starting an
        // activity.
        assertEquals("No Google Play Store installed on device!", ShadowToast.getTextOfLatestToast());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.market_link)));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "Store";
        // Registering a match for this exact intent lets the second tap start it, with the store
        // link as data.
        Shadows.shadowOf(main.getPackageManager()).addResolveInfoForIntent(market, store);
        navigate(main, R.id.nav_rate_app);
        assertEquals(market.getData(), next(main).getData());

        navigate(main, R.id.nav_support);
        // Support opens a chooser around a mail intent whose text includes the app package.
        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App package: com.norlelor.mycurrencylite"));
    }

    @Test
    public void aboutShowsItsRowsAndPages() {
        navigate(main, R.id.nav_info);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next(main)).setup().get();
        ListView list = info.findViewById(android.R.id.list);
        ShadowLooper.idleMainLooper();
        // The list has eight rows, and row 1 shows the version string.
        assertEquals(8, list.getAdapter().getCount());
        TextView version = list.getChildAt(1).findViewById(R.id.infoview_list_item_value);
        assertEquals(info.getString(R.string.app_version), version.getText().toString());
        // the title row's view, recycled for another row, leaves the tap to the list's item click
        View recycled = list.getAdapter().getView(4, list.getAdapter().getView(0, null, list), list);
        assertFalse(recycled.isClickable());

        // Position 2 opens a web link and position 3 a chooser, both read from the started
        // intents.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(Uri.parse("https://company.example"), next(info).getData());
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertEquals(Intent.ACTION_CHOOSER, next(info).getAction());

        DrawerLayout drawer = info.findViewById(R.id.drawer_layout);
        // Row 4 loads the bundled imprint page into the web view and locks the drawer closed while
        // it shows.
        list.performItemClick(list.getChildAt(4), 4, 4);
        ShadowLooper.idleMainLooper();
        WebView page = info.findViewById(R.id.webview_main);
        assertEquals("file:///android_asset/html/imprint.html", Shadows.shadowOf(page).getLastLoadedUrl());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // Back leaves the page and unlocks the drawer again.
        info.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        // Row 6 loads the privacy page from the web instead of the assets.
        list.performItemClick(list.getChildAt(6), 6, 6);
        ShadowLooper.idleMainLooper();
        assertEquals("https://company.example/privacy",
                Shadows.shadowOf((WebView) info.findViewById(R.id.webview_main)).getLastLoadedUrl());
    }
}
