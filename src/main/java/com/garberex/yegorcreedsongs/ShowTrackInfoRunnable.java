package com.garberex.yegorcreedsongs;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio557388 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio557388 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        // Same as TrackInfoLoadListener without fetched details. Here the playback views are
        // refreshed before the fields are set.
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.updatePlaybackUi();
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
