/*
 * Dismisses dialog 3 of the given activity and shows a long toast with the
 * unable_to_get_track_info message, packaged as a Runnable to be posted.
 */
package com.garberex.yegorcreedsongs;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Activity audio;

    TrackInfoErrorRunnable(Activity audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
                audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
                ).show();
    }
}
