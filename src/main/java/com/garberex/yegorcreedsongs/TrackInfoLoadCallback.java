/*
 * Copies a track info lookup result into the owner's fields, then shows dialog 2.
 */
package com.garberex.yegorcreedsongs;

final class TrackInfoLoadCallback implements TrackInfoListener {
	final Audio557392 owner;
	final AudioItem audioItem;
	
	TrackInfoLoadCallback(final Audio557392 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year empty, so the dialog still shows the title
		// and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// Refreshes the state only after every field and showingTrackInfo have been set.
		owner.refreshTrackInfoState();
		owner.showDialog(2);
	}
}
