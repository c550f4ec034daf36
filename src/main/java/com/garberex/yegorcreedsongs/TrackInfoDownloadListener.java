package com.garberex.yegorcreedsongs;

/**
 * Passes a result to the owner's dialog. An error only updates lastBadHtml, and only for codes -3 and
 * -1.
 */
final class TrackInfoDownloadListener implements TrackInfoLoader.LoadListener {
	final Audio557392 owner;
	final AudioItem audioItem;
	
	TrackInfoDownloadListener(final Audio557392 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 info) {
		owner.showTrackInfoDialog(audioItem, info);
	}

	@Override
	public final void onError(String message, int code) {
		// Only the error codes -3 and -1 keep the message
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}	
}
