package com.mivorio.dev137436.app216467;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the callback hears on the main thread whether every file is
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onDeleted(boolean result);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			File file = new File(path);
			if (file.exists() && !file.delete()) {
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleted(result);
	}
}
