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
	public final void onError(String lastBadHtml, int errorStatus) {
		// Only error statuses -3 and -1 keep the HTML on the activity. Other errors are ignored
		// here.
		if ((errorStatus == -3
				|| errorStatus == -1)) {
			this.activity.lastBadHtml = lastBadHtml;
		}
	}

	final Audio557396 activity;
	final AudioItem item;
}
