package com.mivorio.dev137436.app216467;

/**
 * Step and outcome of Radio19927_PlaylistManager's work, stored by name in its preferences.
 */
public enum PlaylistManagerStatus {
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
