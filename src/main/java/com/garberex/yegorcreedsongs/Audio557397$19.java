/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.garberex.yegorcreedsongs;

import android.widget.Toast;

final class Audio557397$19 implements Runnable {

	Audio557397$19(Audio557397 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	final Audio557397 audio;
}
