/*
 * Shows the result of a track info lookup for one AudioItem: closes dialog 3, ends the lookup,
 * fills the track info fields of Audio557397 from the item and the result, then refreshes the
 * playback UI and opens dialog 2.
 */
package com.garberex.yegorcreedsongs;

final class Audio557397$17 implements TrackInfoListener {

	final AudioItem item;
	
	Audio557397$17(Audio557397 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.updatePlaybackUi();
        audio.showDialog(2);
    }
	final Audio557397 audio;
}
