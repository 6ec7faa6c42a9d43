package com.dalredor.mp3akustikindonesia;

/**
 * Callbacks of the audio cache.
 */
public interface CacheCallbacks {

    /** Told when the status of a cached uri changes. */
    interface StatusCallback {
        /**
         * Called outside the map's lock, and only when the status really changes.
         */
        void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
    }
}
