package com.garberex.yegorcreedsongs;

import android.widget.Toast;

final class Audio557387$19 implements Runnable {
    final Audio557387 audio;

    Audio557387$19(Audio557387 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Only the toast appears, and no track info dialog opens.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
