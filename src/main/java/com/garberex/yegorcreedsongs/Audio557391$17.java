/*
 * Handles a finished track info lookup for one item by closing dialog 3, ending the lookup and
 * filling outer's track info fields, then showing dialog 2. Title and description always come from
 * the item; artist, album and year come from the result.
 */
package com.garberex.yegorcreedsongs;

final class Audio557391$17 implements TrackInfoListener {
	final Audio557391 outer;
	final AudioItem item;

	Audio557391$17(Audio557391 audio, AudioItem audioItem) {
            outer = audio;
            item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
            outer.removeDialog(3);
            outer.endTrackInfoLookup();
            outer.trackInfoTitle = item.title;

            if (trackinfo != null) {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoYear = trackinfo.year;
            }
            else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;

            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            outer.refreshTrackInfoState();
            outer.showDialog(2);
	}
}
