package com.garberex.yegorcreedsongs;

/**
 * Fills the track info fields and shows dialog 2. A null result leaves artist, album and year
 * empty.
 */
final class TrackInfoLoadCallback implements TrackInfoListener {
	final Audio557395 audio;
	final AudioItem item;
	TrackInfoLoadCallback(Audio557395 audio,AudioItem item)
	{
		this.audio=audio;
		this.item=item;
	}
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// 3 is the track info progress dialog, 2 the track info dialog
		audio.removeDialog(3);
		// Reset first so fields from a previously shown track don't carry over.
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (result != null)
		{
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
        }
		else
		{
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.createTrackInfo();
        audio.showingTrackInfo = true;
		audio.refreshTrackInfoState();
		audio.showDialog(2);
	}
}
