package com.garberex.yegorcreedsongs;

/**
 * Forwards a loaded track to the owner and keeps the failing HTML for selected error codes.
 */
final class Audio557389$16 implements TrackInfoLoader.LoadListener {

    Audio557389$16(final Audio557389 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final TrackInfo2 trackInfo2) {
        owner.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 store the HTML. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }

    final Audio557389 owner;
    final AudioItem item;
}
