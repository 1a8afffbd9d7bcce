/*
 * Status values travel as name() strings, which Podcast15107 compares, so renaming a constant
 * changes what receivers match.
 */
package com.mivorio.dev468896.app507411;

/**
 * The states the playlist managers persist and broadcast while loading, expanding and saving.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
