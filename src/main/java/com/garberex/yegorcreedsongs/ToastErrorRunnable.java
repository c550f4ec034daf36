/*
 * Closes the owner's dialog 3, then shows a long toast saying track info could not be obtained.
 */
package com.garberex.yegorcreedsongs;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
	final Audio557392 owner;
	
	ToastErrorRunnable(final Audio557392 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
