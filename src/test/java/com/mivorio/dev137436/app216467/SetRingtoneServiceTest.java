/*
 * Starts SetRingtoneService with an ASSET audio item and a RingtoneManager sound type, and takes
 * the outcome from the first new broadcast. For each of the three types, it then follows the
 * system default sound to its media row and checks where the file landed, its size and its flags.
 */
package com.mivorio.dev137436.app216467;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Context context = RadioScreen.context();
	private List<Intent> broadcasts;

	@Before
	public void setUp() {
		RadioScreen.reset();
		broadcasts = RadioScreen.record(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
	}

	private String set(String asset, int type) {
		AudioItem.Builder chime = new AudioItem.Builder();
		chime.uri = asset;
		chime.title = "Station Chime";
		chime.type = AudioItem.Type.ASSET;
		// Counting the broadcasts before the start skips those from earlier loop passes, so the
		// result is the first one caused by this start.
		int seen = broadcasts.size();
		context.startService(new Intent(context, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, chime.build())
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
		ServiceHost.idleUntil(() -> broadcasts.size() > seen);
		return broadcasts.get(seen).getAction();
	}

	@Test
	public void eachKindOfSoundIsSetFromTheBundledAsset() {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		for (int i = 0; i < types.length; i++) {
			assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set("chime.wav", types[i]));

			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			// The default sound's uri is queried like any media row; its DATA column gives the
			// path of the copied file.
			try (Cursor row = context.getContentResolver().query(sound, null, null, null, null)) {
				assertTrue(row.moveToFirst());
				File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
				// The file's folder must be the public directory for this sound type, for example
				// Alarms for TYPE_ALARM.
				assertEquals(folders[i], file.getParentFile().getName());
				// A fixed byte count is checked, so the whole asset must have been copied.
				assertEquals(4044, file.length());
				for (String flag : flags) {
					// Exactly one flag is set: for TYPE_NOTIFICATION, IS_NOTIFICATION is 1 and
					// IS_RINGTONE and IS_ALARM are 0.
					assertEquals(flag.equals(flags[i]) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flag)));
				}
			}
		}
	}

	@Test
	public void aMissingAssetEndsInError() {
		// An asset name that does not exist ends in BROADCAST_ERROR rather than a ringtone.
		assertEquals(SetRingtoneService.BROADCAST_ERROR, set("missing.wav", RingtoneManager.TYPE_ALARM));
	}
}
