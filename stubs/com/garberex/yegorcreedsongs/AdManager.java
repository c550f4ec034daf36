package com.garberex.yegorcreedsongs;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it takes the calls that the application
 * and the screens make and shows no ads.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Called once from Application.onCreate. */
    public static void initialize(Context context) {
    }

    /** Would load a banner into the given layout (which may be null); shows none. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Called when a screen restarts, so a fresh ad would be loaded. */
    public static void reset() {
    }
}
