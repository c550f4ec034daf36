/*
 * Shows the item's track info without a lookup result: it closes dialog 3, ends the lookup, blanks
 * artist, album, year and shoutcast, and fills title and description from the item before showing
 * dialog 2.
 */
package com.garberex.yegorcreedsongs;

final class Audio557391$18 implements Runnable {
	final Audio557391 outer;
	final AudioItem item;

	Audio557391$18(Audio557391 audio, AudioItem audioItem) {
            outer = audio;
            item = audioItem;
	}

	@Override
        public final void run() {
            outer.removeDialog(3);
            outer.endTrackInfoLookup();
            outer.refreshTrackInfoState();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
	}
}
