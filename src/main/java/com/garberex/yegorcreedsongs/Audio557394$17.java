/*
 * Handles the result of a track-info lookup for one AudioItem. It closes dialog 3, ends the lookup
 * and fills the activity's track-info fields, then shows dialog 2. Title and description always
 * come from the item, not from the lookup.
 */
package com.garberex.yegorcreedsongs;

final class Audio557394$17 implements TrackInfoListener {
    final Audio557394 audio;

    final AudioItem item;

    Audio557394$17(Audio557394 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();

        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than keeping earlier values.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.resetTrackInfoScroll();

        // The flag is set before refreshTrackInfoState and showDialog(2) run.
        audio.showingTrackInfo = true;

        audio.refreshTrackInfoState();

        audio.showDialog(2);
    }
}
