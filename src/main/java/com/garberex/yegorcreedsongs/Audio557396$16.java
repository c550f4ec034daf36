package com.garberex.yegorcreedsongs;

final class Audio557396$16 implements TrackInfoLoader.LoadListener {

	Audio557396$16(Audio557396 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_NOT_STATUS and ERROR_REQUEST keep the URL on the activity. Other errors are
		// ignored here.
		if ((errorCode == TrackInfoLoader.ERROR_NOT_STATUS
				|| errorCode == TrackInfoLoader.ERROR_REQUEST)) {
			this.activity.lastBadHtml = url;
		}
	}

	final Audio557396 activity;
	final AudioItem item;
}
