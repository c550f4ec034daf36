/*
 * Per-track record of the audio cache: a mutable entry whose public fields its users set directly,
 * with copy giving a separate entry that holds the same values.
 */
package com.garberex.yegorcreedsongs;

/**
 * One entry of the audio cache: the downloaded file, its state, whether it is pinned (kept) and
 * the playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;

    /** The downloaded file is kept; set when a download finishes, cleared when it is deleted. */
    public boolean pinned;

    /** The file's name in the cache directory, or an absolute path outside it; "" for none. */
    public String fileName = "";

    /** Playback position. */
    public int progress;

    /** A new entry with no file, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Returns a new entry, so later changes to either one leave the other as it was; fileName is
     * shared between them, which is harmless because strings are immutable.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
