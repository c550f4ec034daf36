/*
 * Declares only the callback through which cache entries report their new state, keyed by a
 * string.
 */
package com.garberex.yegorcreedsongs;

/** What the screens hold of the audio cache service (AudioCacheService implements it). */
public interface CacheLoader {

    /** Told of every state change of a cache entry. */
    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
