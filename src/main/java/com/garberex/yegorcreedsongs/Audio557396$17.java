/*
 * Takes the result of a track-info lookup for one item: it closes dialog 3, ends the lookup,
 * copies the item's title and description and the result's artist, album and year into the
 * activity, then shows dialog 2.
 */
package com.garberex.yegorcreedsongs;

final class Audio557396$17 implements TrackInfoListener {

	Audio557396$17(Audio557396 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.activity.removeDialog(3);
		Audio557396.endTrackInfoLookup(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year so no earlier values remain.
		if (result == null) {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		} else {
			this.activity.trackInfoArtist = result.artist;
			this.activity.trackInfoAlbum = result.album;
			this.activity.trackInfoYear = result.year;
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The dialog opens scrolled to the top.
		Audio557396.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.refreshPlayerUi();
		this.activity.showDialog(2);
	}

	final Audio557396 activity;
	final AudioItem item;
}
