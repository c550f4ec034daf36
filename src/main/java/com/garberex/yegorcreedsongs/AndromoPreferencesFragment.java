/*
 * onCreatePreferences is empty and final, so this fragment loads no preferences and subclasses
 * cannot supply any.
 */
package com.garberex.yegorcreedsongs;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
