package com.mivorio.dev137436.app216467;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class HttpUtils {

	/**
	 * Hears of a download's size and progress; notifyProgress is called after every getStep() bytes
	 * and at the end, and returning true stops the download.
	 */
	public interface DownloadListener {
		void setTotalBytes(long totalBytes);

		int getStep();

		boolean notifyProgress(long progressBytes);
	}

	/**
	 * Connects with the given Accept header (and User-Agent, when not null) and returns the
	 * connection once the server has answered. An answer of 400 or above throws
	 * FileNotFoundException.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
												   int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		int code = connection.getResponseCode();
		if (code >= 400) {
			connection.disconnect();
			throw new FileNotFoundException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	/**
	 * True when the answer's content type is one of the given MIME types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
		for (String type : types) {
			if (mimeType.equals(type.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the answer's body to the file. A download that the listener stops leaves no file.
	 */
	public static void download(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
		try {
			listener.setTotalBytes(connection.getContentLengthLong());
			long step = listener.getStep();
			long total = 0;
			long nextReport = step;
			boolean stopped = false;
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
				byte[] buffer = new byte[16384];
				for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					total += n;
					if (total >= nextReport) {
						nextReport = total + step;
						stopped = listener.notifyProgress(total);
					}
				}
			}
			if (!stopped) {
				stopped = listener.notifyProgress(total);
			}
			if (stopped) {
				file.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
