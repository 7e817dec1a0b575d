/*
 * Hosts the about screen inside the shared navigation-drawer layout. onCreate inflates the layout,
 * wires the toolbar to a drawer toggle, marks the info item in the navigation view and, on a fresh
 * start, adds an AboutFragment to the container. The activity listens to its own fragment back
 * stack. While any fragment is stacked above the first screen, the drawer stays locked shut and
 * the toolbar button pops the stack instead of opening the drawer.
 */
package com.norlelor.mycurrency.info;

import android.os.Bundle;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.norlelor.mycurrency.activities.BaseDrawerActivity;
import com.norlelor.mycurrency.screens.AboutFragment;
import com.norlelor.mycurrencylite.R;

/**
 * A simple Activity wrapper for the info fragment
 */

public class InfoActivity extends BaseDrawerActivity implements FragmentManager.OnBackStackChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.activity_info);

        final Toolbar toolbar = findViewById(R.id.tool_bar);
        setupToolbar(toolbar);
        // drawerLayout and drawerToggle are inherited fields that onBackStackChanged reads, so
        // both are assigned before that listener is registered below.
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Aligns the toggle icon with the drawer's current open or closed state.
        drawerToggle.syncState();
        // The toggle only calls this listener while the drawer indicator is disabled, which
        // onBackStackChanged arranges whenever entries are stacked; each click then pops one
        // entry.
        drawerToggle.setToolbarNavigationClickListener(v -> {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
        });

        // Initialize navigation drawer
        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_info);
        navigationView.setNavigationItemSelectedListener(this);

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // On a restore the fragment manager re-creates its fragments itself, so adding another
        // here would show two copies.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            final AboutFragment fragment = new AboutFragment();
            // The fragment is added without addToBackStack, so it is the root screen and the
            // back-stack count stays at zero.
            fragmentTransaction.add(R.id.container, fragment, null);

            fragmentTransaction.commit();
        }
    }

    /**
     * Public callback method used by the fragment manager when the stack is finished updating.
     */
    @Override
    public void onBackStackChanged() {
        // Example: one stacked entry gives a count of 1, so the hamburger is hidden and the drawer
        // cannot be swiped open; popping back to 0 restores both.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // Redraws the toggle so the indicator change takes effect at once.
        drawerToggle.syncState();
    }
}
