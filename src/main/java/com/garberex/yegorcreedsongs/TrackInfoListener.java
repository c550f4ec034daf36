package com.garberex.yegorcreedsongs;

/** Receives the tags that AssetMetadataTask or FileMetadataTask read, on the main thread. */
interface TrackInfoListener {

    /** trackInfo is null when the track could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
