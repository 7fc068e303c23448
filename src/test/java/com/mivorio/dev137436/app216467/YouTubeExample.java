package com.mivorio.dev137436.app216467;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import youtube.YouTubeApiStandIn;

/**
 * README's YouTube example: the caller's part. It points the connector at the API stand-in,
 * runs the three syncs and prints the videos that the provider holds.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeExample {

	@Test
	public void run() throws Exception {
		YouTubeApiStandIn api = new YouTubeApiStandIn(0, Paths.get("stubs/youtube/videos.tsv"));
		try {
			Context context = RuntimeEnvironment.getApplication();
			context.getSharedPreferences("com.mivorio.dev137436.app216467.YouTubeConnector", 0).edit()
					.putString("rootUrl", api.getRootUrl()).commit();
			YouTubeConnector connector = new YouTubeConnector(context);
			ContentResolver resolver = context.getContentResolver();
			String v3 = "https://www.googleapis.com/youtube/v3/";
			System.out.println("playlist: " + connector.syncPlaylist(
					Uri.parse(v3 + "playlistItems?playlistId=PLMorningShow&key=example-key"), 1, resolver, false));
			System.out.println("search: " + connector.syncSearch(Uri.parse(v3 + "search?q=evening&key=example-key"), 2, resolver, false));
			System.out.println("uploads: " + connector.syncUploads(
					Uri.parse(v3 + "channels?forUsername=localradio&key=example-key"), 3, resolver, false));
			System.out.println("uploads of quietradio: " + connector.syncUploads(
					Uri.parse(v3 + "channels?forUsername=quietradio&key=example-key"), 4, resolver, false) + " " + connector.errorMessage);
			try (Cursor rows = resolver.query(YouTubeContract.Videos.CONTENT_URI, null, null, null, "channel_id, pubdate")) {
				while (rows.moveToNext()) {
					System.out.println(rows.getLong(rows.getColumnIndexOrThrow("channel_id")) + "  "
							+ rows.getString(rows.getColumnIndexOrThrow("video_id")) + "  "
							+ rows.getString(rows.getColumnIndexOrThrow("pubdate")) + "  "
							+ rows.getString(rows.getColumnIndexOrThrow("title")));
				}
			}
		} finally {
			api.stop();
		}
	}
}
