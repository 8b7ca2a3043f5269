/*
 * UNKNOWN comes before any step; the rest fall into three groups, for loading, expanding and
 * saving.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

/**
 * The state of the playlist manager's last step, persisted so that other components can read it.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
