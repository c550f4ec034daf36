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
        // Only versions -3 and -1 store the filename. All other versions are ignored.
        switch (errorCode)
        {
            case -3: 
            case -1: 
                audio.lastBadHtml = url;
                break;
        }
    }
	final Audio557397 audio;
}
