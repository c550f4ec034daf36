package com.garberex.yegorcreedsongs;

final class Audio557387$16 implements TrackInfoLoader.LoadListener {
    final Audio557387 audio;
    final AudioItem audioItem;

    Audio557387$16(Audio557387 paramAudio557387, AudioItem paramAudioItem) {
        audio = paramAudio557387;
        audioItem = paramAudioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        audio.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String result, int errorCode) {
        // Only codes -1 and -3 fall through and keep the response. Every other code returns
        // without storing anything.
        switch (errorCode) {
            default:
                return;
            case -3:
            case -1:
        }

        audio.lastBadHtml = result;
    }
}
