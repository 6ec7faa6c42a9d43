package com.dalredor.mp3akustikindonesia;

/**
 * What the audio cache knows of one uri.
 */
public final class CacheItem {

    /**
     * Stored and read back by name, so renaming a constant makes existing cache files unreadable.
     */
    public enum CacheItemStatus {
        UNKNOWN,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    /**
     * Empty until a path is set. getTempPath then gives no temp path.
     */
    String path = "";
    int size;
    boolean downloaded;
    CacheItemStatus status = CacheItemStatus.UNKNOWN;

    /** The item of a uri the cache does not hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
