/*
 * Lists the phases and outcomes of a playlist manager's load, expand and save: in progress, done,
 * error and, for load and expand, cancelled.
 */
package com.garberex.yegorcreedsongs;

/**
 * Status of a playlist manager's last LOAD, EXPAND or SAVE. The managers store it by name in
 * their preferences, so the constant names must not change.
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
