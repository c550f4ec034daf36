package com.garberex.yegorcreedsongs;

/**
 * Passes one item's result back to audio. On error nothing is shown; only the HTML may be kept.
 */
final class TrackInfoDownloadListener implements TrackInfoLoader.LoadListener {

	final Audio557395 audio;
	
	final AudioItem item;

	TrackInfoDownloadListener(Audio557395 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		audio.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// only these error codes keep the offending HTML
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}

}
