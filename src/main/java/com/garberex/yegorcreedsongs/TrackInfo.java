/*
 * Holds four tag strings. read fills them from a MediaMetadataRetriever that already has a data
 * source and turns each missing tag into "". empty() hands out one shared instance with all four
 * empty.
 */
package com.garberex.yegorcreedsongs;

import android.media.MediaMetadataRetriever;

/** The tags of a bundled, file or URL track; a missing tag is "". */
final class TrackInfo {

    /**
     * Immutable, so one instance can be shared by every caller of empty().
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "");

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    /** Reads the tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a tag the source lacks.
        return value != null ? value : "";
    }
}
