package lanbenor.nohadev;

/**
 * Progress of the playlist manager's work, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant stops saved values from being read.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
