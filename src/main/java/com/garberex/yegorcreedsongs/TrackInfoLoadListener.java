/*
 * Takes the looked-up details for one item and shows them. It dismisses dialog 3, ends the lookup,
 * and copies the item's title and description plus the artist, album and year onto the activity.
 * The details are blank when the result is null. It then resets scrolling, refreshes playback and
 * opens dialog 2.
 */
package com.garberex.yegorcreedsongs;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio557388 audio;
    final AudioItem item;

    TrackInfoLoadListener(Audio557388 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.trackInfoTitle = item.title;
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
        audio.showingTrackInfo = true;
        audio.updatePlaybackUi();
        audio.showDialog(2);
    }
}
