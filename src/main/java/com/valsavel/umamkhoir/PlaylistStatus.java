/*
 * Names each stage of loading, expanding and saving the saved playlist, each with its success,
 * error and cancelled outcomes.
 */
package com.valsavel.umamkhoir;

/**
 * Where the playlist manager stands with the saved playlist. Stored by name in the manager's
 * shared preferences and sent as a broadcast extra.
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
