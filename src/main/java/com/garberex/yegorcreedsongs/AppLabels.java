package com.garberex.yegorcreedsongs;

import android.content.Context;

/** The app's label, which share texts name when no track is playing. */
public final class AppLabels {

    private AppLabels() {
    }

    /** The string resource of the app's label. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
