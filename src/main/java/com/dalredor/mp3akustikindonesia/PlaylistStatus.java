package com.dalredor.mp3akustikindonesia;

/**
 * What a PlaylistManager is doing, or how its last request ended. Stored by name.
 */
public enum PlaylistStatus {
    /**
     * Values are stored by name, so renaming a constant breaks reading stored values.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
