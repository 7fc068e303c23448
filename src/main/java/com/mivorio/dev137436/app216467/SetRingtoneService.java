/*
 * Each request runs on IntentService's worker thread, one at a time. The extras name the item, its
 * asset folder and the sound kind. openAudio picks where the bytes come from. On every path, a
 * local broadcast tells receivers in this process how the request ended.
 */
package com.mivorio.dev137436.app216467;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an item's audio the default ringtone, notification or alarm sound: adds it to MediaStore
 * in external storage's folder for that kind, with the kind's flag, copies the audio into it and
 * sets it as the default. Answers RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	static final String BASE = "com.mivorio.dev137436.app216467.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = BASE + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = BASE + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = BASE + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = BASE + "RINGTONE_SET";
	static final String BROADCAST_ERROR = BASE + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// With no kind given, ringtone is used. Any kind other than notification or alarm goes to
		// the ringtones folder, but only TYPE_RINGTONE itself sets IS_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// This is switched only after the default has been set, so any exception before that
		// leaves the ERROR action.
		String result = BROADCAST_ERROR;
		try {
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The display name is the URI's last path segment. The MIME type is guessed from that
			// name's extension, and guessContentTypeFromName gives null for an extension it
			// doesn't know.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// The source is opened before the MediaStore entry is inserted, so an unreachable
			// source throws before any entry is made.
			try (InputStream in = openAudio(item, folder)) {
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				try (OutputStream out = getContentResolver().openOutputStream(uri)) {
					byte[] buffer = new byte[16384];
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				}
				// This points the system default for the chosen kind at the new entry's URI.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		// A receiver's filter must list the default category as well as the action, or it won't
		// match this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * A bundled asset under the folder, the audio cache's file, or the file at the item's URL.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With folder "tones" and uri "bell.mp3" this opens "tones/bell.mp3". A null or empty
			// folder opens the uri at the assets root.
			return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
		}
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.AUDIO_CACHE_FILE);
		// The cached copy is used only when the map marks the item downloaded and the file still
		// exists. A missing map or file falls through to the network.
		if (cacheMap != null && cacheMap.isDownloaded(item.uri) && new File(cacheMap.getPath(item.uri)).exists()) {
			return new FileInputStream(cacheMap.getPath(item.uri));
		}
		// Streams straight from the item's URL with a 30 s connect and 60 s read timeout. An HTTP
		// answer of 400 or above throws FileNotFoundException and ends in ERROR.
		return HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
	}
}
