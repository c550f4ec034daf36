package com.garberex.yegorcreedsongs;

/**
 * Passes a result to the owner's dialog. An error only puts the URL in lastBadHtml, and only for
 * ERROR_NOT_STATUS and ERROR_REQUEST.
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
	public final void onError(String url, int code) {
		// Only a failed request or a page that is no status line keeps the URL
		switch (code) {
		case TrackInfoLoader.ERROR_NOT_STATUS:
		case TrackInfoLoader.ERROR_REQUEST:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}	
}
