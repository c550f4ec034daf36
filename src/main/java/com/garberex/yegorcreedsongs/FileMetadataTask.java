/*
 * Reads a track's tags with MediaMetadataRetriever on a background thread. It passes the result to
 * the listener on the main thread, or null when the source cannot be read.
 */
package com.garberex.yegorcreedsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track given by a file path or an http(s) URL. */
final class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web URLs use the overload that takes request headers, given an empty map here;
            // anything else is opened as a local file path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // In the finally block so the retriever's native resources are released on every
                // path, including failures.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // A null result from an unreadable source is passed on unchanged, so the listener must
        // handle null.
        listener.onTrackInfo(trackInfo);
    }
}
