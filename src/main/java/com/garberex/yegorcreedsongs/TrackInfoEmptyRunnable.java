/*
 * Fills the track info dialog from the item alone: it closes the progress dialog, ends the lookup,
 * keeps the item's title and description, blanks artist, album, year and the Shoutcast field,
 * resets scrolling and shows the dialog.
 */
package com.garberex.yegorcreedsongs;

final class TrackInfoEmptyRunnable implements Runnable {
	final Audio557395 audio;
	final AudioItem item;
	TrackInfoEmptyRunnable(Audio557395 audio,AudioItem item)
	{
		this.audio=audio;
		this.item=item;
	}
	@Override
	public final void run() {
		// 3 is the track info progress dialog, 2 the track info dialog
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.refreshTrackInfoState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear=audio.trackInfoShoutcast= "";
		audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
