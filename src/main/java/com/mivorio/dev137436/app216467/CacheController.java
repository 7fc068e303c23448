package com.mivorio.dev137436.app216467;

/**
 * Keeper of the audio cache's entries.
 */
public interface CacheController {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
