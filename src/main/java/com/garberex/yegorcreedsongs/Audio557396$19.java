/*
 * Runnable for a failed track-info lookup: closes dialog 3, then shows a long toast with the error
 * text.
 */
package com.garberex.yegorcreedsongs;

import android.widget.Toast;

final class Audio557396$19 implements Runnable {

	Audio557396$19(Audio557396 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	private final Audio557396 activity;
}
