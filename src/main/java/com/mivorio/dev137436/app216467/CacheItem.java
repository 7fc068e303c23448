package com.mivorio.dev137436.app216467;

/**
 * The audio cache's entry for one URI: its file in the cache directory, whether that file is
 * downloaded, the listening progress and its status.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	private static final CacheItem EMPTY = new CacheItem();

	public CacheStatus status = CacheStatus.NONE;
	public String filename = "";
	/**
	 * The file was put there from outside this app's downloads.
	 */
	public boolean external;
	public boolean downloaded;
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = status;
		item.filename = filename;
		item.external = external;
		item.downloaded = downloaded;
		item.progress = progress;
		return item;
	}
}
