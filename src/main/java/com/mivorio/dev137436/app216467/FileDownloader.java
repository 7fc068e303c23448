/*
 * Downloads one URL per queued intent to a file on the IntentService worker thread, and reports
 * each stage (downloading, progress, downloaded, cancelled, error) as a local broadcast carrying
 * the request's extras. onStartCommand runs on the main thread before an intent is queued, so a
 * cancel can set the shared volatile cancelled flags while a download is still running. The
 * listener hands its flag back from each progress report. fromUri and lastTimestamp are written by
 * onHandleIntent and read by onStartCommand to decide whether a cancel matches the current
 * download. A Wi-Fi lock is held for the length of the transfer.
 */
package com.mivorio.dev137436.app216467;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app216467.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app216467.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app216467.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app216467.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app216467.FileDownloader.broadcast.ERROR";

	public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app216467.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app216467.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app216467.extra.OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app216467.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app216467.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app216467.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app216467.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app216467.extra.ERROR_MESSAGE";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app216467.extra.TIMESTAMP";

	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app216467.FileDownloader.action.CANCEL";

	/**
	 * Set from the main thread by a matching cancel or by onDestroy, and read on the worker thread
	 * once downloadFile returns. Nothing clears it, so it lasts for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Source URL and timestamp of the request the worker thread took last; a cancel is checked
	 * against both.
	 */
	private volatile String fromUri;
	private volatile long lastTimestamp;

	LocalBroadcastManager localBroadcastManager;
	/**
	 * Replaced for each download, so that a cancel reaches the transfer now in progress.
	 */
	ProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Both flags are set so that a transfer still running on the worker thread sees the cancel
		// at its next progress report.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A zero on either side skips the check. Otherwise a cancel stamped 1000 stops a
				// download stamped 1000 or earlier but not one stamped 1500, so a stale cancel
				// cannot stop a newer request.
				boolean timestampOK = timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp;
				// A cancel with no URL stops whatever is running. One with a URL must equal the
				// current download's URL exactly, and an empty URL never matches.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// The broadcast uses the current download's URL rather than the cancel's,
					// which may be null.
					broadcastCancelled(this.fromUri, intent);
					// Stops the whole service, not just this start id.
					stopSelf();
				}
			}
		}
		// Every intent is passed on, cancels included, so that IntentService queues it and tracks
		// its start id.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel was handled in onStartCommand; it comes through the queue only so that the
		// service stops in turn.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		File result = null;
		// Both are stored before the download begins so a cancel that arrives meanwhile can be
		// matched against them.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		lastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// An absent extra means overwrite.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri != null && toPath != null) {
			result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		} else {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// A cancel takes precedence over a finished file. A null result means downloadFile has
		// already broadcast an error, so nothing more is sent.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
		} else {
			if (result != null) {
				broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
			}
		}
	}

	/**
	 * Resolves the target file, then fetches into it under a Wi-Fi lock. It returns the file, or
	 * null after broadcasting an error for any IOException. When toPath is a directory, the file
	 * name is guessed from the URL.
	 */
	@SuppressWarnings("deprecation")
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		File file = new File(toPath);
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}
		// With overwrite false, an existing file is returned at once, with no network access and
		// no downloading broadcast. It is then reported as downloaded.
		if (!overwrite && file.exists()) {
			return file;
		}

		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release below frees it.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String filePath = file.getAbsolutePath();
			broadcastDownloading(fromUri, filePath, intent);

			// The listener gets a copy of the request intent so that its progress broadcasts carry
			// the same extras.
			progressListener = new ProgressListener(fromUri, new Intent(intent));
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					// A rejected content type is raised as an IOException subtype, so the catch
					// below reports it like any other I/O error.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpUtils.download(connection, file, progressListener);
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
			return null;
		} finally {
			// Runs on every way out of the try, including a thrown exception.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return file;
	}

	/**
	 * Every broadcast starts from the request's extras and then writes its own. The URL and path
	 * set here therefore replace any request extras with the same keys.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent once per step reported by ProgressListener, with the total it last received.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A cancel may come with no extras at all.
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Called by HttpUtils.download on the worker thread, while cancelled is set from the main
	 * thread.
	 */
	private final class ProgressListener implements HttpUtils.DownloadListener {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		// Reports progress every 5% of the total, but at least every 2 MiB.
		@Override
		public final int getStep() {
			// For a total of 100 MiB, 5% is 5 MiB, which exceeds 2 MiB. For 10 MiB, 5% is 512 KiB,
			// so the step stays at 2 MiB. A total of zero also gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean notifyProgress(long progressBytes) {
			// Once cancelled, no further progress is broadcast, and true is returned to the
			// caller.
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}
	}
}
