package com.garberex.yegorcreedsongs;

/**
 * Stream-info callback for one item. The loaded result shows track info, and an error may update
 * lastHtml.
 */
final class Audio557397$16 implements TrackInfoLoader.LoadListener {

	final AudioItem val$item;
	
	Audio557397$16(Audio557397 audio557397, AudioItem item) {
        audio = audio557397;
        val$item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result)
    {
        audio.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String filename, int version)
    {
        // Only versions -3 and -1 store the filename. All other versions are ignored.
        switch (version)
        {
            case -3: 
            case -1: 
                audio.lastHtml = filename;
                break;
        }
    }
	final Audio557397 audio;
}
