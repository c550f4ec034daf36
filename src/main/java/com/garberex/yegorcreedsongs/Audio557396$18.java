/*
 * Runnable that shows the track-info dialog for one item with only its title and description, the
 * other fields emptied, after closing dialog 3 and ending the lookup.
 */
package com.garberex.yegorcreedsongs;

final class Audio557396$18 implements Runnable {

	Audio557396$18(Audio557396 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio557396.endTrackInfoLookup(this.activity);
		// Unlike the loaded path, the playback views are refreshed here before the fields are filled in.
		this.activity.refreshPlayerUi();
		this.activity.trackInfoTitle = this.item.title;
		// Clearing each field keeps values from an earlier lookup out of the dialog.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio557396.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	private final Audio557396 activity;
	private final AudioItem item;
}
