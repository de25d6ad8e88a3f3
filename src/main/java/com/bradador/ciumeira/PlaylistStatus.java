package com.bradador.ciumeira;

/**
 * The status a playlist manager stores in its shared preferences and sends with its broadcasts.
 * The managers store name() and read it back with valueOf, so a renamed constant makes stored
 * values unreadable.
 */
public enum PlaylistStatus {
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
