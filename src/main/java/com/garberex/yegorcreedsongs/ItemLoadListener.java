package com.garberex.yegorcreedsongs;

final class ItemLoadListener implements TrackInfoLoader.LoadListener {
    final Audio557388 audio;
    final AudioItem item;

    ItemLoadListener(Audio557388 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onError(String url, int code) {
        // Only a page that is no status line or a failed request records the URL in
        // lastBad7Html. All other codes are ignored.
        switch (code) {
        case TrackInfoLoader.ERROR_NOT_STATUS:
        case TrackInfoLoader.ERROR_REQUEST:
            audio.lastBad7Html = url;
            break;
        }
    }
}
