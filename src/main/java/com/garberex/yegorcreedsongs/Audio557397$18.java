/*
 * Shows track info for one item without any lookup result: closes dialog 3, ends the lookup, sets
 * title and description from the item with the other fields blank, and opens dialog 2.
 */
package com.garberex.yegorcreedsongs;

final class Audio557397$18 implements Runnable {

	final AudioItem item;
	
	Audio557397$18(Audio557397 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        // Here the UI refresh runs before the track info fields are set.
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
	final Audio557397 audio;
}
