/*
 * Answers which player type the audio screens use; the context is not read, and the answer is
 * always STREAM.
 */
package com.garberex.yegorcreedsongs;

import android.content.Context;

/** Player preferences of the audio screens. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player the screens use: the only one the app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
