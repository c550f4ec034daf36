/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * activity as Context.
 */
package com.garberex.yegorcreedsongs;

import android.widget.Toast;

final class Audio557394$19 implements Runnable {
    final Audio557394 audio;

    Audio557394$19(Audio557394 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
