/*
 * Shows dialog 2 for one item with only its title and description after closing dialog 3 and
 * ending the lookup, with the artist, album, year and shoutcast fields left blank.
 */
package com.garberex.yegorcreedsongs;

final class Audio557389$18 implements Runnable {

    Audio557389$18(final Audio557389 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.refreshTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio557389 owner;
    final AudioItem item;
}
