/*
 * Names the content authority, table, URI and columns that YouTubeProvider stores videos under, so
 * the provider and its callers share one set of strings.
 */
package com.mivorio.dev137436.app216467;

import android.net.Uri;

/**
 * The videos that YouTubeConnector stores, one row per channel and video.
 */
public final class YouTubeContract {
	public static final String AUTHORITY = "com.mivorio.dev137436.app216467.youtube";

	public static final class Videos {
		public static final String TABLE = "videos";
		/**
		 * The content scheme, then AUTHORITY, then /videos; inserted rows get their URIs by
		 * appending an id to this.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
		public static final String CHANNEL_ID = "channel_id";
		public static final String VIDEO_ID = "video_id";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String PUBDATE = "pubdate";
		public static final String THUMB = "thumb";
	}
}
