/*
 * The stream URL is kept in the inherited pageUrl, and its scheme and authority give the status
 * page's address. The capped body goes to StreamStats.parse, and onPostExecute hands either the
 * parsed figures or the error reason to streamEvents. Only title is filled from the page. The
 * other inherited fields are passed on as they stand.
 */
package com.mivorio.dev137436.app216467;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's figures and song title from its SHOUTcast server's status page 7.html.
 * execute(streamUrl); a failure answers with the stream URL.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

	public interface Events {
		void onGetTrackInfoSucceed(String logoFilePath, String title, String album, String artist, String year,
								   String description, StreamStats stats);

		void onGetTrackInfoFail(int errorReason, String streamUrl);
	}

	private final Events streamEvents;
	private StreamStats stats;

	public StreamTrackInfoTask(Events events) {
		// The base class gets null for its events, so results reach the caller only through this
		// class's Events.
		super(null);
		streamEvents = events;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		pageUrl = params[0];
		Uri stream = Uri.parse(pageUrl);
		// A stream on port 8000 with path /live gives /7.html on the same host and port, because
		// the stream's path and query are dropped.
		String statusUrl = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
		try {
			// SHOUTcast servers answer 7.html only to browsers.
			HttpURLConnection connection = HttpUtils.openConnection(statusUrl, "text/html", "Mozilla/5.0", 10000, 10000);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				// The cap is checked before each write, so the body can pass 65536 bytes by up to
				// one 4096-byte buffer. A cancel stops reading early.
				for (int n; (n = in.read(buffer)) > 0 && body.size() < 65536 && !isCancelled(); ) {
					body.write(buffer, 0, n);
				}
			} finally {
				connection.disconnect();
			}
			stats = StreamStats.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
			// A body parse can't read gives ERROR_UNREADABLE. A connection or HTTP failure is
			// caught below as ERROR_NOT_FOUND.
			if (stats == null) {
				errorReason = ERROR_UNREADABLE;
				return false;
			}
			title = stats.getSongTitle();
			return true;
		} catch (IOException | RuntimeException e) {
			errorReason = ERROR_NOT_FOUND;
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		if (succeeded) {
			streamEvents.onGetTrackInfoSucceed(logoFilePath, title, album, artist, year, description, stats);
		} else {
			streamEvents.onGetTrackInfoFail(errorReason, pageUrl);
		}
	}
}
