/*
 * Each task's phases and outcomes; readStatus needs stored names to match these constants exactly.
 */
package com.quatalor.alhilal;

/**
 * The status of the playlist manager's last task, kept in its shared preferences by name.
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
