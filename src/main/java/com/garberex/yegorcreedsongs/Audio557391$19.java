/*
 * Closes dialog 3 on outer and shows the unable_to_get_track_info string as a long toast.
 */
package com.garberex.yegorcreedsongs;

import android.widget.Toast;

final class Audio557391$19 implements Runnable {
	final Audio557391 outer;

	Audio557391$19(Audio557391 audio) {
            outer = audio;
	}

	@Override
	public final void run() {
	    outer.removeDialog(3);
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
