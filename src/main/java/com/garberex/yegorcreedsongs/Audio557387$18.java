/*
 * Shows dialog 2 with only the item's title and description, with artist, album, year and
 * shoutcast blank. Unlike the track info listener, it refreshes the player UI before filling the
 * fields and setting showingTrackInfo.
 */
package com.garberex.yegorcreedsongs;

final class Audio557387$18 implements Runnable {
    final Audio557387 audio;
    final AudioItem audioItem;

    Audio557387$18(Audio557387 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio557387.endTrackInfoLookup(audio);

        audio.updatePlayerUi();

        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        Audio557387.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
