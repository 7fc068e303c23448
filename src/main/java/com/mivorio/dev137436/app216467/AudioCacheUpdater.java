/*
 * Records one finished download in a cache file from a worker thread, then saves that file and
 * reports the outcome by local broadcast. If the file's map is registered with AudioCacheService,
 * that live map is changed, so readers of it see the entry at once. Otherwise the map is read from
 * the file, or started empty when the file is missing, and the save creates the file.
 */
package com.mivorio.dev137436.app216467;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which need
 * not be the cache service's current one: the registered map when that file is open, else the
 * file itself. It answers SAVED, CANCELLED or ERROR with KEY, PATH and the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev137436.app216467.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST_BASE = "com.mivorio.dev137436.app216467.AudioCacheUpdater.broadcast.";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev137436.app216467.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_KEY = "com.mivorio.dev137436.app216467.extra.KEY";
	static final String EXTRA_PATH = "com.mivorio.dev137436.app216467.extra.PATH";

	/**
	 * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
	 * thread.
	 */
	private volatile boolean destroyed;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Uses the saver's notification and id, so both workers show the same status line.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result;
		// Bad requests give ERROR before destroyed is checked, so they are never reported as
		// CANCELLED.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null || filename.isEmpty()
				|| key == null || path == null) {
			result = "ERROR";
		} else if (destroyed) {
			result = "CANCELLED";
		} else {
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
				if (cacheMap == null) {
					cacheMap = file.exists() ? AudioCacheLoader.readCacheFile(file) : new AudioCacheMap(null);
				}
				// Only the name is kept; getPath rebuilds the path from the cache directory, so
				// "/x/audio_cache/ab_12.mp3" stores "ab_12.mp3".
				cacheMap.setFileName(key, new File(path).getName());
				cacheMap.setDownloaded(key, true);
				// Tells the map's statusListener, if it has one.
				cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				// Goes through a temporary file, so a failed write leaves the old file whole.
				AudioCacheSaver.writeCacheFile(file, cacheMap);
				result = "SAVED";
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(BROADCAST_BASE + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller's extras come back with the reply, so it can match the reply to its request.
		if (intent.getExtras() != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra(EXTRA_KEY, key);
		broadcast.putExtra(EXTRA_PATH, path);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
