/*
 * Builds the main screen: it inflates the layout, wires the toolbar and drawer toggle into the
 * fields inherited from BaseDrawerActivity, and adds the ConverterFragment under the tag
 * "converter_fragment" on first creation. It also configures Firebase Remote Config and turns
 * performance collection on or off from a Remote Config flag. Back-stack changes lock the drawer
 * while fragments sit above the converter. Back presses are handled in order: close the drawer,
 * then clear the converter's amount focus, then fall back to the default. onCurrencyPairChanged
 * opens the chart screen directly; MainActivity overrides it to go through its ad-aware launcher.
 */
package com.norlelor.mycurrency.activities;

import static app.util.DebugLog.classTag;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.norlelor.mycurrency.chart.ChartsActivity;
import com.norlelor.mycurrency.chart.CurrencyPairListener;
import com.norlelor.mycurrency.converter.ConverterFragment;
import com.norlelor.mycurrencylite.R;

public abstract class MainDrawerActivity extends BaseDrawerActivity implements FragmentManager.OnBackStackChangedListener, CurrencyPairListener {
    private static final String TAG = classTag(MainDrawerActivity.class);

    /**
     * Receives the pair chosen in the converter and passes it to ChartsActivity under
     * "first_currency" and "second_currency".
     */
    @Override
    public void onCurrencyPairChanged(String base, String quote) {
        // 依據從 ConverterFragment 傳回來的貨幣參數啟動 ChartsActivity
        Intent launchCharts = new Intent(this, ChartsActivity.class);
        launchCharts.putExtra("first_currency", base);
        launchCharts.putExtra("second_currency", quote);

        startActivity(launchCharts);
    }

    @Override
    public void onBackStackChanged() {
        // While any fragment is on the back stack, the drawer is locked closed and its indicator
        // is switched off so the toolbar button acts as up; an empty back stack restores both.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Disable the Navigation Drawer
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            // enable the Navigation Drawer
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // Redraws the toggle so the indicator matches the state just set.
        drawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // The tag must match the one used when the fragment is added in onCreate, or this
            // branch is never taken.
            if (getSupportFragmentManager().findFragmentByTag("converter_fragment") != null) {
                ConverterFragment fragment = (ConverterFragment) getSupportFragmentManager().findFragmentByTag("converter_fragment");
                // Back button will remove focus from the AmountBox
                if (fragment.hasAmountFocus()) {
                    fragment.clearAmountFocus();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or they return null.
        setContentView(R.layout.activity_main);

        // Set up the main Toolbar
        Toolbar myToolbar = findViewById(R.id.tool_bar);
        setupToolbar(myToolbar);

        // Set up the Navigation Drawer
        drawerLayout = findViewById(R.id.drawer_layout);
		// Fills the inherited drawerToggle field; together with drawerLayout above this gives
		// BaseDrawerActivity the fields it dereferences on back press and item selection.
		drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, myToolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Marks the converter as the current item, since this screen shows it.
        navigationView.setCheckedItem(R.id.nav_converter);
        navigationView.setNavigationItemSelectedListener(this);

        // Observe changes to the FragmentManager so we can enable/disable the drawer
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Added only on fresh creation; after recreation the FragmentManager restores the fragment
        // itself, and adding it again would create a duplicate.
        if (savedInstanceState == null) {
            // Add the fragment that does the heavy lifting.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_container, new ConverterFragment(), "converter_fragment");
            transaction.commit();
        }

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder firebaseRemoteConfigSettings =
                new FirebaseRemoteConfigSettings.Builder();
        // Fetches give up after 3 seconds and are not repeated within 43200 seconds, which is 12
        // hours.
        firebaseRemoteConfigSettings.setFetchTimeoutInSeconds(3L);
        firebaseRemoteConfigSettings.setMinimumFetchIntervalInSeconds(43200L);
        firebaseRemoteConfig.setConfigSettings(firebaseRemoteConfigSettings.build());

        // Set default values from XML
        firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // The fetch runs asynchronously, so the getBoolean below still reads the last activated
        // values or the XML defaults; a newly fetched value only takes effect at a later onCreate.
        firebaseRemoteConfig.fetchAndActivate();

        if (firebaseRemoteConfig.getBoolean("perf_monitoring_on")) {
            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
        } else {
            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs the committed fragment add right away so findFragmentByTag in onBackPressed can
        // find the converter.
        getSupportFragmentManager().executePendingTransactions();

    }

}
