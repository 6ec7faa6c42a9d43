package com.dalredor.mp3akustikindonesia;

/**
 * Receives the tags read from a track: null when the track has none.
 */
interface InfoCallback {
    /**
     * Null, not an empty TrackInfo, stands for a track with no tag.
     */
    void onInfo(TrackInfo trackInfo);
}
