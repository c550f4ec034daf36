/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.garberex.yegorcreedsongs;

import android.widget.Toast;

final class Audio557389$19 implements Runnable {

    Audio557389$19(final Audio557389 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio557389 owner;
}
