package com.mivorio.dev137436.app216467;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import shoutcast.ShoutcastStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private ShoutcastStandIn stream;
	private RadioScreen screen;

	@Before
	public void setUp() throws IOException {
		RadioScreen.reset();
		stream = new ShoutcastStandIn(ShoutcastStandIn.DEFAULT_PORT, "Morning Jazz", 32);
		screen = RadioScreen.open();
	}

	@After
	public void tearDown() {
		stream.stop();
	}

	/**
	 * Long-presses the row and chooses "Track info" from its context menu.
	 */
	private Dialog requestTrackInfo(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen.activity);
		screen.row(row).createContextMenu(menu);
		MenuItem trackInfo = menu.findItem(row);
		assertEquals("Track info", trackInfo.getTitle().toString());
		screen.activity.onContextItemSelected(trackInfo);
		return ShadowDialog.getLatestDialog();
	}

	private Dialog awaitInfoDialog(Dialog progress) {
		ServiceHost.idleUntil(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void aLiveStationShowsItsSongAndListenerFigures() throws IOException {
		try (InputStream listener = new URL(RadioScreen.LIVE).openStream()) {
			listener.read(new byte[100]);
			Dialog progress = requestTrackInfo(RadioScreen.LIVE_ROW);
			assertTrue(progress.isShowing());

			Dialog info = awaitInfoDialog(progress);
			assertFalse(progress.isShowing());
			assertEquals("Local Live Radio\n\nMorning Jazz", text(info, R.id.title_text));
			assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 64 kbps",
					text(info, R.id.shoutcast_text));
			assertEquals("The station's live stream.", text(info, R.id.description_text));
		}
	}

	@Test
	public void aStationWhoseServerIsDownIsShownWithoutStatsAndNotAskedAgain() throws IOException {
		stream.stop();
		Dialog info = awaitInfoDialog(requestTrackInfo(RadioScreen.LIVE_ROW));
		assertEquals("Local Live Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		info.dismiss();

		stream = new ShoutcastStandIn(ShoutcastStandIn.DEFAULT_PORT, "Morning Jazz", 32);
		Dialog again = awaitInfoDialog(requestTrackInfo(RadioScreen.LIVE_ROW));
		assertNull(text(again, R.id.shoutcast_text));
	}

	@Test
	public void theAssetAndTheWebLinkShowTheirDetails() {
		Dialog asset = awaitInfoDialog(requestTrackInfo(RadioScreen.ASSET_ROW));
		assertEquals("Station Chime", text(asset, R.id.title_text));
		assertEquals("The chime bundled with the app.", text(asset, R.id.description_text));
		asset.dismiss();

		Dialog link = awaitInfoDialog(requestTrackInfo(RadioScreen.LINK_ROW));
		assertEquals("About the Station", text(link, R.id.title_text));
	}

	@Test
	public void cancellingTheProgressCancelsTheTask() {
		Dialog progress = requestTrackInfo(RadioScreen.LIVE_ROW);
		TrackInfoTask task = screen.activity.trackInfoTask;
		progress.cancel();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		assertNull(screen.activity.trackInfoTask);
		ServiceHost.idleUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertFalse(screen.activity.showingTrackInfo);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theInfoDialogIsShownAgainAfterARotation() {
		Dialog info = awaitInfoDialog(requestTrackInfo(RadioScreen.LINK_ROW));
		screen.controller.recreate();

		Dialog restored = ShadowDialog.getLatestDialog();
		assertNotSame(info, restored);
		assertTrue(restored.isShowing());
		assertEquals("About the Station", text(restored, R.id.title_text));
	}

	@Test
	public void aMalformedStatusPageGivesNoStats() {
		assertNull(StreamStats.parse("<html><body>3,1,5</body></html>"));
		assertNull(StreamStats.parse("<html><body>three,1,5,32,2,64,Song</body></html>"));
		assertEquals("Song, with a comma", StreamStats.parse("3,1,5,32,2,64,Song, with a comma").getSongTitle());
	}
}
