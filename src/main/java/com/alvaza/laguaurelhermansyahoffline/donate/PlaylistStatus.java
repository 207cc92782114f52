/*
 * Carries no data; because values are stored by name, renaming a constant breaks reading back what
 * was stored.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

/**
 * Every status the playlist manager sets, stores and reads back by name.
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
