/*
 * Names the states a playlist manager goes through while loading, expanding and saving a playlist,
 * including each step's failure and cancellation.
 */
package com.sydetro.avicii;

/**
 * What a playlist manager last did with its playlist; kept in the manager's preferences under
 * STATUS and sent by name in its broadcasts.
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
