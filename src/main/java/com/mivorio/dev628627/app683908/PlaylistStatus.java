/*
 * Lists a manager's states for loading, expanding and saving a playlist, each with an in-progress
 * state and its possible outcomes.
 */
package com.mivorio.dev628627.app683908;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences and sent in
 * STATUS extras, then read back with valueOf, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
