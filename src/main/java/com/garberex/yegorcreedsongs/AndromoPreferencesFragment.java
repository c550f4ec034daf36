package com.garberex.yegorcreedsongs;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty override, so this fragment adds no preferences itself.
     */
    @Override
    public final void a() {
    }
}
