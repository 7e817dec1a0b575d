/*
 * Base for the app's drawer screens, holding the drawer, toolbar and back-press behaviour they
 * share. The drawerLayout and drawerToggle fields are not set here; a subclass must assign them in
 * its onCreate before the drawer can be used. Selecting a drawer item either replaces the current
 * screen (converter, info, settings), opens the store page for rating, or builds a feedback email,
 * and the drawer is closed afterwards in every case. onCreate acts on the app-start extra that
 * SplashScreenActivity puts on the launching intent, at most once per intent.
 */
package com.norlelor.mycurrency.activities;

import static app.util.DebugLog.classTag;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norlelor.mycurrency.info.InfoActivity;
import com.norlelor.mycurrency.settings.SettingsActivity;
import com.norlelor.mycurrencylite.R;

public abstract class BaseDrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = classTag(BaseDrawerActivity.class);

    /**
     * Assigned by the subclass (MainDrawerActivity does it in onCreate); onBackPressed and
     * onNavigationItemSelected dereference it, so it must be set before either runs.
     */
    protected DrawerLayout drawerLayout;

    protected ActionBarDrawerToggle drawerToggle;

    /**
     * Builds a plain-text body headed by package, version, OS and device details, then offers it
     * through a chooser so the user picks the mail app.
     */
    private void sendFeedbackEmail() {
        String version = getString(R.string.app_version);
        String packageName = getPackageName();
        // Example: Android 10 on API 29 gives "10 (29)".
        String os = android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")";
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        StringBuilder sb = new StringBuilder();
        sb.append("==============================\n");
        sb.append("App package: ").append(packageName).append("\n");
        sb.append("App version: ").append(version).append("\n");
        sb.append("OS Version: ").append(os).append("\n");
        sb.append("Manufacturer: ").append(manufacturer).append("\n");
        sb.append("Model: ").append(model).append("\n");
        sb.append("==============================\n\n");
        sb.append("Your feedback: ");

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My Currency (android)");
        emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.strg_send_mail_with)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Always returns true so the tapped item is shown as selected; ids not matched below only
     * close the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // 依據選擇的 menu item 執行不同的Activity 或 其他功能
        switch (item.getItemId()) {
            case R.id.nav_converter:
                // 進入匯率兌換畫面
                Intent launchMain = new Intent(this, MainActivity.class);
                startActivity(launchMain);
                // The current screen is finished so the drawer screens replace each other instead
                // of piling up on the back stack; picking the converter also restarts MainActivity
                // this way.
                finish();
                break;

            case R.id.nav_info:
                // 進入兌換工具說明畫面
                Intent launchInfo = new Intent(this, InfoActivity.class);
                startActivity(launchInfo);
                finish();
                break;

            case R.id.nav_rate_app:
                Uri uri = Uri.parse(getString(R.string.market_link));

                // 啟動Play Store
                Intent ratingIntent = new Intent(Intent.ACTION_VIEW, uri);
                // The store intent is checked first, because starting an intent nothing can handle
                // would throw; the rate_app event is logged only when the store actually opens.
                if (ratingIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(ratingIntent);

                    // 啟動動作統計
                    Bundle extras = new Bundle();
                    extras.putString("rating_source", "main_menu");
                    FirebaseAnalytics.getInstance(this).logEvent("rate_app", extras);
                } else {
                    // 找不到支援的 Play Store
                    Toast.makeText(this, "No Google Play Store installed on device!", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.nav_settings:
                // 執行Settings畫面
                Intent launchSettings = new Intent(this, SettingsActivity.class);
                startActivity(launchSettings);
                finish();
                break;

            // Unlike the screen items, feedback keeps this activity running, so the user comes
            // back here after sending.
            case R.id.nav_support:
                // 問題與建議聯繫(E-Mail)
                sendFeedbackEmail();
                break;

        }

        // Close the Navigation Drawer
        drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Sets the given toolbar as the support action bar.
     */
    protected void setupToolbar(Toolbar toolbar) {
        // The title is hidden after this, so screens show their own title views rather than the
        // action bar title.
        setSupportActionBar(toolbar);

        // Setup the toolbar to act as the action bar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Show the up navigation arrow button
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            // Allow title to be set dynamically
            ab.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press; only a closed drawer lets the activity handle it.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Application Rater
        if (getIntent().getBooleanExtra("com.norlelor.mycurrency.intent.extra.IS_APP_START", false)) {
            // Removed before the checks below so later reads of this intent in this activity no
            // longer see the app-start flag.
            getIntent().removeExtra("com.norlelor.mycurrency.intent.extra.IS_APP_START");

            // Launches that set the rater-disabled extra skip both calls below.
            if (!getIntent().getBooleanExtra("com.norlelor.mycurrency.intent.extra.IS_APP_RATER_DISABLED", false)) {
                h.a.a.a.a(true);
                h.a.a.a.a(this);
            }
        }
    }
}
