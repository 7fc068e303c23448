package com.mivorio.dev137436.app216467;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file of the app's files directory, and
 * answers SAVED, CANCELLED (no such map, or the service is going away) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	static final String BROADCAST_BASE = "com.mivorio.dev137436.app216467.AudioCacheSaver.broadcast.";
	static final String EXTRA_FILENAME = "com.mivorio.dev137436.app216467.extra.FILENAME";

	private volatile boolean destroyed;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the cache's foreground workers show while they write.
	 */
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_updating_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOnlyAlertOnce(true)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, buildNotification(this));
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String result;
		if (cacheMap == null || destroyed) {
			result = "CANCELLED";
		} else {
			try {
				writeCacheFile(getFileStreamPath(filename), cacheMap);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(BROADCAST_BASE + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Writes a temporary file first, so a failed write leaves the old file whole.
	 */
	static void writeCacheFile(File file, AudioCacheMap cacheMap) throws IOException {
		File temp = new File(file.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
			cacheMap.write(out);
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Unable to write " + file);
		}
	}
}
