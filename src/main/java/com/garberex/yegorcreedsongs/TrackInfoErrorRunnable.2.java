package com.garberex.yegorcreedsongs;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio557395 audio;
	TrackInfoErrorRunnable(Audio557395 audio)
	{
		this.audio=audio;
	}
	@Override
	public final void run() {
		// 3 is the track info progress dialog
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
