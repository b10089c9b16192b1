/*
 * Holds only constants and no behaviour. Loading and expanding each pass from an in-progress
 * constant to a success, error or cancelled one; saving has no cancelled outcome.
 */
package com.ixlerel.dev500880.app788845;

/**
 * What a playlist manager is doing or last did. The managers store the name() of a constant in
 * shared preferences and read it back with valueOf, so a constant must not be renamed.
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
