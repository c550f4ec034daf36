/*
 * Does one status fetch per task. doInBackground calls TrackInfoLoader.fetch and then parse for
 * params[0] off the main thread and notes any failure in errorCode. onPostExecute or onCancelled
 * then reports to the LoadListener on the main thread.
 */
package com.garberex.yegorcreedsongs;

import java.io.IOException;

/**
 * Gets a live stream's status from its /7.html page. On failure the listener gets onError(url,
 * code) and then TrackInfo2.empty(), so the dialog still closes; when cancelled it gets only
 * onError(url, -2), with url null if the fetch had not started.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo2> {

    private final TrackInfoLoader.LoadListener listener;
    private String url;
    /**
     * ERROR_NOT_STATUS (-3) when the page is no status line, ERROR_REQUEST (-1) when the fetch
     * failed; not read when a status was parsed.
     */
    private int errorCode;

    StreamInfoTask(TrackInfoLoader.LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        // Kept so the main-thread callbacks can report which stream failed.
        url = params[0];
        try {
            TrackInfo2 info = TrackInfoLoader.parse(TrackInfoLoader.fetch(url));
            // A page that arrived but didn't parse.
            if (info == null) {
                errorCode = TrackInfoLoader.ERROR_NOT_STATUS;
            }
            return info;
        } catch (IOException e) {
            // Covers bad URLs, timeouts and answers other than 200, all of which fetch throws as
            // IOException.
            errorCode = TrackInfoLoader.ERROR_REQUEST;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = TrackInfo2.empty();
        }
        listener.onLoaded(info);
    }

    @Override
    protected void onCancelled(TrackInfo2 info) {
        listener.onError(url, TrackInfoLoader.ERROR_CANCELLED);
    }
}
