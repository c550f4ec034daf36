/*
 * Runs the same steps as the $17 listener with no lookup result. Artist, album, year and shoutcast
 * are blanked, and here refreshTrackInfoState runs before showingTrackInfo becomes true.
 */
package com.garberex.yegorcreedsongs;

final class Audio557394$18 implements Runnable {
    final Audio557394 audio;

    final AudioItem item;

    Audio557394$18(Audio557394 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.refreshTrackInfoState();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
