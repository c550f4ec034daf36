package com.garberex.yegorcreedsongs;

final class Audio557387$16 implements TrackInfoLoader.LoadListener {
    final Audio557387 audio;
    final AudioItem audioItem;

    Audio557387$16(Audio557387 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        audio.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_REQUEST and ERROR_NOT_STATUS fall through and keep the stream URL. Every other
        // code returns without storing anything.
        switch (errorCode) {
            default:
                return;
            case TrackInfoLoader.ERROR_NOT_STATUS:
            case TrackInfoLoader.ERROR_REQUEST:
        }

        audio.lastBadHtml = url;
    }
}
