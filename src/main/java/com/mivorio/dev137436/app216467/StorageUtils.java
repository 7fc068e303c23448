package com.mivorio.dev137436.app216467;

import android.os.Environment;

public final class StorageUtils {
	/**
	 * True when external storage is mounted for reading and writing.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
