package com.telnevel.indila.music;

/** What the playlist manager is doing or last did. */
enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have a running, a done and an error value.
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
