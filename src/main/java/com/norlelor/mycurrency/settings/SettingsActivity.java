/*
 * Hosts the settings screen inside the navigation drawer layout. It wires the toolbar to a drawer
 * toggle, marks the settings entry as checked in the navigation view, and adds a SettingsFragment
 * as the main content.
 */
package com.norlelor.mycurrency.settings;

import android.os.Bundle;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.norlelor.mycurrency.activities.BaseDrawerActivity;
import com.norlelor.mycurrency.screens.SettingsFragment;
import com.norlelor.mycurrencylite.R;

public class SettingsActivity extends BaseDrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prefs);

		Toolbar toolbar = findViewById(R.id.tool_bar);
		setupToolbar(toolbar);

		drawerLayout = findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		// syncState makes the toolbar's drawer indicator match whether the drawer is currently
		// open or closed.
		drawerToggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setCheckedItem(R.id.nav_settings);
		navigationView.setNavigationItemSelectedListener(this);

		// Display the fragment as the main content.
		if (savedInstanceState == null) {
			// This runs only on a fresh start, because after recreation the fragment manager
			// restores the existing fragment and adding another would stack a duplicate.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.container, new SettingsFragment(), null);
			ft.commit();
		}
	}
}
