/*
 * Fetches a web address on the task's background thread and pulls the page title and the
 * description meta tag out of the start of an HTML body. TrackInfoTask's onPostExecute then hands
 * them to the Events. Any I/O or runtime failure answers with ERROR_NOT_FOUND and the URL.
 */
package com.mivorio.dev137436.app216467;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what a web address tells of itself: a page's title and description meta tag.
 * execute(url); a failure answers with the URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {
	private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);
	private static final Pattern DESCRIPTION = Pattern.compile(
			"<meta\\s+name=\"description\"\\s+content=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	public UrlTrackInfoTask(Events events) {
		super(events);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Set first so that the failure callback carries the URL even when opening the connection
		// throws.
		pageUrl = params[0];
		try {
			HttpURLConnection connection = HttpUtils.openConnection(pageUrl, null, null, 10000, 10000);
			String contentType = connection.getContentType();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				// A body that is not HTML is never read, so both matchers see an empty string and
				// the task still succeeds with a null title and description.
				if (contentType != null && contentType.startsWith("text/html")) {
					byte[] buffer = new byte[4096];
					// The size is checked before each write, so at most 65535 + 4096 = 69631 bytes
					// are kept; a cancel also ends the read.
					for (int n; (n = in.read(buffer)) > 0 && body.size() < 65536 && !isCancelled(); ) {
						body.write(buffer, 0, n);
					}
				}
			} finally {
				connection.disconnect();
			}
			String html = new String(body.toByteArray(), StandardCharsets.UTF_8);
			Matcher title = TITLE.matcher(html);
			if (title.find()) {
				this.title = title.group(1).trim();
			}
			Matcher description = DESCRIPTION.matcher(html);
			if (description.find()) {
				this.description = description.group(1).trim();
			}
			return true;
		} catch (IOException | RuntimeException e) {
			errorReason = ERROR_NOT_FOUND;
			return false;
		}
	}
}
