/*
 * Pairs an in-progress state with its outcomes for each job (loading, expanding, saving), plus
 * UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.mivebex.hifd.quran;

/**
 * The state of a playlist manager's last job, kept by name in the manager's preferences.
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
