/*
 * When track info arrives for an AudioItem, removes dialog 3 and ends the lookup. It fills the
 * Audio557387 track info fields from the result, or blanks artist, album and year when it is null.
 * The title and description always come from the item. It then resets the scroll, sets
 * showingTrackInfo, refreshes the player UI and shows dialog 2.
 */
package com.garberex.yegorcreedsongs;

final class Audio557387$17 implements TrackInfoListener {
    final Audio557387 audio;
    final AudioItem audioItem;

    Audio557387$17(Audio557387 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio557387.endTrackInfoLookup(audio);
        audio.trackInfoTitle = audioItem.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        Audio557387.resetTrackInfoScroll(audio);
        // The fields and the flag are set before dialog 2 is shown.
        audio.showingTrackInfo = true;

        audio.updatePlayerUi();
        audio.showDialog(2);
    }
}
