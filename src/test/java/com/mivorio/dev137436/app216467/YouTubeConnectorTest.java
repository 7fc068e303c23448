package com.mivorio.dev137436.app216467;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import youtube.YouTubeApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class YouTubeConnectorTest {
	private static final long CHANNEL = 7;
	private static final String API = "https://www.googleapis.com/youtube/v3/";
	private final Context context = RadioScreen.context();
	private final ContentResolver resolver = context.getContentResolver();
	private Path data;
	private YouTubeApiStandIn api;
	private YouTubeConnector connector;

	@Before
	public void setUp() throws IOException {
		data = Files.createTempFile("videos", ".tsv");
		writeData(120, "");
		api = new YouTubeApiStandIn(0, data);
		context.getSharedPreferences("com.mivorio.dev137436.app216467.YouTubeConnector", 0).edit()
				.putString("rootUrl", api.getRootUrl()).commit();
		connector = new YouTubeConnector(context);
	}

	@After
	public void tearDown() throws IOException {
		api.stop();
		Files.delete(data);
	}

	/**
	 * A playlist PLradio of that many videos, a channel whose uploads hold three, one without
	 * uploads, and a search hit in each list.
	 */
	private void writeData(int playlistVideos, String extra) throws IOException {
		StringBuilder text = new StringBuilder("key\ttest-key\nchannel\tUCradio\tlocalradio\tUUradio\nchannel\tUCquiet\tquiet\t\n" + extra);
		for (int i = 1; i <= playlistVideos; i++) {
			text.append(String.format("video\tPLradio\tv%03d\t2026-11-01T10:%02d:00Z\tShow %d%s\tAbout show %d\thttp://localhost/%d.jpg\n",
					i, i % 60, i, i == 7 ? " with Jazz" : "", i, i));
		}
		for (int i = 1; i <= 3; i++) {
			text.append(String.format("video\tUUradio\tu%d\t2026-11-02T10:00:00Z\tUpload %d%s\t\thttp://localhost/u%d.jpg\n",
					i, i, i == 2 ? " Jazz night" : "", i));
		}
		Files.write(data, text.toString().getBytes());
	}

	private List<String> rows() {
		List<String> ids = new ArrayList<>();
		try (Cursor cursor = resolver.query(YouTubeContract.Videos.CONTENT_URI, new String[]{YouTubeContract.Videos.VIDEO_ID},
				YouTubeContract.Videos.CHANNEL_ID + " = ?", new String[]{String.valueOf(CHANNEL)}, YouTubeContract.Videos.VIDEO_ID)) {
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(0));
			}
		}
		return ids;
	}

	private boolean playlist(String query, boolean extend) {
		return connector.syncPlaylist(Uri.parse(API + "playlistItems?" + query), CHANNEL, resolver, extend);
	}

	private String nextPageToken() {
		return context.getSharedPreferences("com.mivorio.dev137436.app216467.YouTubeConnector.nextPageTokens", 0)
				.getString(String.valueOf(CHANNEL), null);
	}

	@Test
	public void aPlaylistSyncsItsFirstItemsThenExtendsPageByPageToItsEnd() {
		assertTrue(playlist("playlistId=PLradio&key=test-key", false));
		assertEquals(50, rows().size());
		assertEquals("v050", rows().get(49));
		assertEquals("p50", nextPageToken());

		assertTrue(playlist("playlistId=PLradio&key=test-key", true));
		assertEquals(60, rows().size());
		assertEquals(60, YouTubeConnector.getMaxItems(context, CHANNEL));

		for (int page = 0; page < 6; page++) {
			assertTrue(playlist("playlistId=PLradio&key=test-key", true));
		}
		assertEquals(120, rows().size());
		assertEquals(null, nextPageToken());
	}

	@Test
	public void anEmptyLastPageStartsOver() throws IOException {
		assertTrue(playlist("playlistId=PLradio&key=test-key", false));
		writeData(40, "");

		assertTrue(playlist("playlistId=PLradio&key=test-key", true));
		assertEquals(null, nextPageToken());
		assertEquals(50, YouTubeConnector.getMaxItems(context, CHANNEL));
	}

	@Test
	public void searchAndUploadsStoreTheirVideos() {
		assertTrue(connector.syncSearch(Uri.parse(API + "search?q=jazz&key=test-key"), CHANNEL, resolver, false));
		assertEquals(Arrays.asList("u2", "v007"), rows());

		assertTrue(connector.syncUploads(Uri.parse(API + "channels?forUsername=localradio&key=test-key"), CHANNEL, resolver, false));
		assertEquals(Arrays.asList("u1", "u2", "u3", "v007"), rows());
		assertTrue(connector.syncUploads(Uri.parse(API + "channels?id=UCradio&key=test-key"), CHANNEL + 1, resolver, false));
	}

	private void assertError(int number, boolean synced) {
		assertFalse(synced);
		assertEquals("YouTube data error (" + number + ")", connector.errorMessage);
	}

	@Test
	public void eachFailureGivesItsErrorNumber() throws IOException {
		assertError(52, playlist("key=test-key", false));
		assertError(52, connector.syncSearch(Uri.parse(API + "search?key=test-key"), CHANNEL, resolver, false));
		assertError(52, playlist("playlistId=PLradio", false));
		assertError(52, connector.syncUploads(Uri.parse(API + "channels?key=test-key"), CHANNEL, resolver, false));
		assertError(53, playlist("playlistId=PLradio&key=wrong", false));
		assertError(54, playlist("playlistId=PLnone&key=test-key", false));
		assertError(55, connector.syncUploads(Uri.parse(API + "channels?forUsername=nobody&key=test-key"), CHANNEL, resolver, false));
		assertError(56, connector.syncUploads(Uri.parse(API + "channels?forUsername=quiet&key=test-key"), CHANNEL, resolver, false));
		assertError(99, connector.syncSearch(Uri.parse(API + "search?q=jazz&key=test-key&fields=items(id)"), CHANNEL, resolver, false));

		writeData(3, "quota\t0\n");
		assertError(58, connector.syncSearch(Uri.parse(API + "search?q=jazz&key=test-key"), CHANNEL, resolver, false));
		assertTrue(rows().isEmpty());
	}
}
