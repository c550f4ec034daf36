/*
 * Looks up the app's own package through the PackageManager and returns its versionName, giving ""
 * only on NameNotFoundException.
 */
package com.garberex.yegorcreedsongs;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionUtils {

    private VersionUtils() {
    }

    /** The versionName of the app's manifest, or "" when the package can't be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
