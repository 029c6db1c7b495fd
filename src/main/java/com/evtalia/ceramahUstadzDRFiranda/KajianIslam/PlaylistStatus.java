/*
 * Lists the states a playlist manager reports for its load, expand and save requests.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Status of a playlist manager's last request. The names are stored in each manager's preferences
 * and sent in its broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * The names are read back with valueOf, so renaming a constant makes names already stored fail
     * to parse.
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
