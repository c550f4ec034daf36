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
        // Only error codes -1 and -3 keep the returned html. Any other failure is ignored here.
        if (errorCode == -1 || errorCode == -3) {
            audio.lastBadHtml = url;
        }
    }
}
