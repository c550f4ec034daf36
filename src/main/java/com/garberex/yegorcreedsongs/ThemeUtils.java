/*
 * Reads values through the theme of the given context: resource ids through resolveAttribute, and
 * colors through a one-entry styled-attribute array. The color getters share getColor and differ
 * only in the attribute and in the value returned when the theme lacks it.
 */
package com.garberex.yegorcreedsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colors and theme resources from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme resource that a theme attribute points to, or 0 when the theme has none. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of attribute references is followed to the final
        // resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context themed with the given theme resource on top of the context's own theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text color of the context's theme. */
    public static int getPrimaryTextColor(Context context) {
        // Falls back to -1 when the theme doesn't define textColorPrimary.
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    /** The secondary text color of the context's theme, or the fallback when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The color that a theme attribute holds, or 0 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // obtainStyledAttributes with only an attribute array resolves it against the context's
        // theme; index 0 is that attribute.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // getColor resolves color state lists to their default color too.
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally, after the color is read, so the array goes back even if
            // getColor throws.
            a.recycle();
        }
    }
}
