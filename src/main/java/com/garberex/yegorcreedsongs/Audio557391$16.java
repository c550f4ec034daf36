/*
 * Receives track info load results for one item: a result goes to outer.showTrackInfo, a status or
 * request error stores the failing url in outer.lastBadHtml, and cancellation or any other code is
 * ignored.
 */
package com.garberex.yegorcreedsongs;

final class Audio557391$16 implements TrackInfoLoader.LoadListener {
	final Audio557391 outer;
	final AudioItem item;

	Audio557391$16(Audio557391 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
            outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
			switch (errorCode) {
			case TrackInfoLoader.ERROR_NOT_STATUS:
			case TrackInfoLoader.ERROR_REQUEST:
			outer.lastBadHtml = url;
			break;

			case TrackInfoLoader.ERROR_CANCELLED:
			default:
	                   return;
			}
	}
}
