package com.garberex.yegorcreedsongs;

/**
 * Like TrackInfoLoadCallback without details, except the playback views are refreshed before
 * the fields and showingTrackInfo are set.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio557392 owner;
	final AudioItem audioItem;
	
	TrackInfoFallbackRunnable(final Audio557392 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		// Show only the track's title and description, without further details
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.refreshTrackInfoState();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
