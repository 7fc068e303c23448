/*
 * Loads one cache file on the IntentService worker thread and hands the parsed map to
 * AudioCacheService's registry, keyed by the file name, so other components can look it up with
 * getCacheMap. Every request ends in one local broadcast whose action suffix tells the outcome.
 * readCacheFile is also used by AudioCacheUpdater to read a file that is not registered.
 */
package com.mivorio.dev137436.app216467;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files directory, registers the map it holds under
 * that name and answers LOADED, FILE_NOT_FOUND, CANCELLED (the service is going away) or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	static final String BROADCAST_BASE = "com.mivorio.dev137436.app216467.AudioCacheLoader.broadcast.";
	static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev137436.app216467.extra.MERGE_AND_DELETE";

	/**
	 * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
	 * thread.
	 */
	private volatile boolean destroyed;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		if (filename == null || filename.isEmpty()) {
			result = "ERROR";
		} else {
			File file = getFileStreamPath(filename);
			if (!file.exists()) {
				result = "FILE_NOT_FOUND";
			} else {
				try {
					AudioCacheMap cacheMap = readCacheFile(file);
					// Checked after the read, so a map read while the service shuts down is
					// dropped, not registered.
					if (destroyed) {
						result = "CANCELLED";
					} else {
						AudioCacheService.putCacheMap(filename, cacheMap);
						result = "LOADED";
					}
				} catch (IOException | IllegalArgumentException e) {
					e.printStackTrace();
					result = "ERROR";
				}
			}
		}
		// The action is the base plus the outcome, for example BROADCAST_BASE + "LOADED".
		Intent broadcast = new Intent(BROADCAST_BASE + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
		// Passed back as received, false when absent; nothing here acts on it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static AudioCacheMap readCacheFile(File file) throws IOException {
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			cacheMap.read(in);
		}
		return cacheMap;
	}
}
