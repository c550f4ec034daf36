package com.garberex.yegorcreedsongs;

/**
 * Stream-info callback for one item. The loaded result shows track info, and an error may update
 * lastBadHtml.
 */
final class Audio557397$16 implements TrackInfoLoader.LoadListener {

	final AudioItem item;
	
	Audio557397$16(Audio557397 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only ERROR_NOT_STATUS and ERROR_REQUEST store the URL. All other codes are ignored.
        switch (errorCode)
        {
            case TrackInfoLoader.ERROR_NOT_STATUS: 
            case TrackInfoLoader.ERROR_REQUEST: 
                audio.lastBadHtml = url;
                break;
        }
    }
	final Audio557397 audio;
}
