package com.garberex.yegorcreedsongs;

/**
 * Shows the track-info dialog using only the item's own title and description.
 */
final class Audio557397$18 implements Runnable {

	final AudioItem val$item;
	
	Audio557397$18(Audio557397 audio557397, AudioItem item) {
        audio = audio557397;
        val$item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.updatePlaybackUi();
        audio.trackInfoTitle = val$item.title;
        // Blanked so fields from a previously shown track do not carry over.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = val$item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
	final Audio557397 audio;
}
