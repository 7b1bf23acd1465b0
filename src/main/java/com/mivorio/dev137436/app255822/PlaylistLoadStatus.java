/*
 * Lists the states a playlist passes through as it is loaded, expanded and saved, including the
 * error and cancelled outcome of each stage.
 */
package com.mivorio.dev137436.app255822;

/**
 * What Radio28112_PlaylistManager last did with a playlist, kept in its preferences by name.
 */
public enum PlaylistLoadStatus {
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
