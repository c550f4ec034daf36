package com.garberex.yegorcreedsongs;

import android.content.Context;

/**
 * The analytics opt-out: enabled until the user opts out. AndromoApplication.setAnalyticsOptOut
 * sets it, the About screen reads it.
 */
public final class AnalyticsUtils {

    private static boolean enabled = true;

    private AnalyticsUtils() {
    }

    public static void disableAnalytics() {
        enabled = false;
    }

    public static void enableAnalytics(Context context) {
        enabled = true;
    }

    public static boolean isAnalyticsEnabled() {
        return enabled;
    }
}
