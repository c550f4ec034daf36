/*
 * Reads two on/off audio-cache switches from the default shared preferences each time they are
 * asked for, so a settings change takes effect at the next call without any stored copy to
 * refresh.
 */
package com.garberex.yegorcreedsongs;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/** The audio-cache preferences, read from the app's default shared preferences. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Tracks may be downloaded into the cache and kept there (default on). */
    public static boolean isCachingEnabled() {
        return preferences().getBoolean("audio_cache_enabled", true);
    }

    /** Entries left queued are downloaded again when a screen syncs its cache (default on). */
    public static boolean isAutoDownloadEnabled() {
        return preferences().getBoolean("audio_cache_auto_download", true);
    }

    /**
     * Looked up on every call through the application context, so it works from any class without
     * a Context being passed in.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
    }
}
