package com.garberex.yegorcreedsongs;

/**
 * Forwards a loaded track to the owner and keeps the failing URL for selected error codes.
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
        // Only ERROR_NOT_STATUS and ERROR_REQUEST store the URL. Other codes are ignored.
        if (errorCode == TrackInfoLoader.ERROR_NOT_STATUS
                || errorCode == TrackInfoLoader.ERROR_REQUEST) {
            owner.lastBadHtml = url;
        }
    }

    final Audio557389 owner;
    final AudioItem item;
}
