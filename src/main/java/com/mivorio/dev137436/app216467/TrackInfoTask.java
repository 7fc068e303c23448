package com.mivorio.dev137436.app216467;

import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and answers through its Events on the main thread.
 * A subclass fills the fields in doInBackground and returns whether it succeeded.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Boolean> {

	public interface Events {
		void onGetTrackInfoSucceed(String logoFilePath, String title, String album, String artist, String year,
								   String description);

		void onGetTrackInfoFail(int errorReason, String pageUrl);
	}

	static final int ERROR_NOT_FOUND = 1;
	static final int ERROR_UNREADABLE = 2;

	private final Events events;
	String logoFilePath;
	String title;
	String album;
	String artist;
	String year;
	String description;
	int errorReason;
	String pageUrl;

	TrackInfoTask(Events events) {
		this.events = events;
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		if (succeeded) {
			events.onGetTrackInfoSucceed(logoFilePath, title, album, artist, year, description);
		} else {
			events.onGetTrackInfoFail(errorReason, pageUrl);
		}
	}
}
