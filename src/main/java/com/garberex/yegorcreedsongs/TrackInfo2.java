/*
 * Carries the six numbers and the song title that TrackInfoLoader.parse reads from a status line,
 * in the line's order. StreamInfoTask passes empty() to its listener when fetching or parsing
 * fails.
 */
package com.garberex.yegorcreedsongs;

/**
 * The status of a live stream, from its server's status page (/7.html). empty() is the one
 * shared "no details" value, told apart by identity.
 */
final class TrackInfo2 {

    /**
     * All zeros and an empty title; a real status may also carry zeros, so callers compare with
     * empty() by identity, not by fields.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when the stream is up, 0 when it is down. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * The seventh field as parse leaves it, commas included.
     */
    private final String songTitle;

    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The title of the song playing now; "" when there is none, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
