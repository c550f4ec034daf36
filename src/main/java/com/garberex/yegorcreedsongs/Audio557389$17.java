/*
 * Handles a track info lookup result for one item: it closes dialog 3, ends the lookup, stores the
 * item's title and description along with the result's artist, album and year (or blanks when the
 * result is null), clears the shoutcast field, and opens dialog 2.
 */
package com.garberex.yegorcreedsongs;

final class Audio557389$17 implements TrackInfoListener {

    Audio557389$17(final Audio557389 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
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
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }

    final Audio557389 owner;
    final AudioItem item;
}
