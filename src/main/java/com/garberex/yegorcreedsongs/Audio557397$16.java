package com.garberex.yegorcreedsongs;

/**
 * Download callback for one item. The load result shows track info, and the filename result may
 * update lastHtml.
 */
final class Audio557397$16 implements Downloader.DownloadListener {

	final AudioItem val$item;
	
	Audio557397$16(Audio557397 audio557397, AudioItem item) {
        audio = audio557397;
        val$item = item;
    }

    @Override
    public final void onLoadResult(DownloadResult result)
    {
        audio.showTrackInfo(val$item, result);
    }

    @Override
    public final void onFilenameResult(String filename, int version)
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
