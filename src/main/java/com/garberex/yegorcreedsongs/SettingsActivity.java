/*
 * Shows the settings screen: inflates settings_layout, sets the toolbar title and puts the
 * preferences fragment into settings_container.
 */
package com.garberex.yegorcreedsongs;

import android.os.Bundle;

/** Hosts AndromoPreferencesFragment; opened from the options menu of every screen. */
public class SettingsActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.settings_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.settings);
        // Only on a first start; after recreation, the fragment manager restores the fragment
        // already there, along with its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
