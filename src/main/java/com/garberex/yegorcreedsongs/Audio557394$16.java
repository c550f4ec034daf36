package com.garberex.yegorcreedsongs;

final class Audio557394$16 implements TrackInfoLoader.LoadListener {
    final Audio557394 audio;

    final AudioItem item;

    Audio557394$16(Audio557394 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 downloadResult) {
        audio.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_REQUEST and ERROR_NOT_STATUS record the stream URL as bad. Any other failure
        // is ignored here.
        if (errorCode == TrackInfoLoader.ERROR_REQUEST || errorCode == TrackInfoLoader.ERROR_NOT_STATUS) {
            audio.lastBadHtml = url;
        }
    }
}
