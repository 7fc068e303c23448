/*
 * Robolectric tests of playback as a user drives it from the radio screen: row taps, the play,
 * pause, stop, previous and next buttons, menu items, context items, repeat and shuffle modes, and
 * what happens at a track's end or on a player error. Each test resets and opens a fresh screen,
 * and time is moved forward with ServiceHost.runFor or idleUntil. ShadowMediaPlayer supplies
 * durations and errors per data source.
 */
package com.mivorio.dev137436.app216467;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private RadioScreen screen;

	@Before
	public void setUp() {
		RadioScreen.reset();
		screen = RadioScreen.open();
	}

	/**
	 * Context item 14 starts the row; waiting PREPARE_MILLIS + 100 lets preparation finish, so the
	 * track is playing when play returns.
	 */
	private void play(int row) {
		assertTrue(screen.contextItem(14, row));
		ServiceHost.runFor(Duration.ofMillis(ServiceHost.PREPARE_MILLIS + 100));
	}

	private AudioService.State state() {
		return screen.audioService().getState();
	}

	@Test
	public void tappingARowPlaysItAndCountsTheTime() {
		screen.row(RadioScreen.ASSET_ROW).performClick();
		ServiceHost.runFor(Duration.ofMillis(ServiceHost.PREPARE_MILLIS + 100));

		assertEquals(AudioService.State.Playing, state());
		assertEquals("Station Chime", screen.text(R.id.track_title));
		assertTrue(screen.shows(R.id.pause));
		assertFalse(screen.shows(R.id.play));
		ServiceHost.runFor(Duration.ofSeconds(3));
		// Three seconds of play shows as 0:03 in m:ss form.
		assertEquals("0:03", screen.text(R.id.time_current));
	}

	@Test
	public void playingAnotherRowWhileOneIsPausedPlaysThatRow() {
		play(RadioScreen.LIVE_ROW);
		screen.activity.findViewById(R.id.pause).performClick();
		// Waiting for Paused makes the tap below start a new row from a paused player, the case
		// under test.
		ServiceHost.idleUntil(() -> state() == AudioService.State.Paused);

		screen.row(RadioScreen.ASSET_ROW).performClick();
		ServiceHost.runFor(Duration.ofMillis(ServiceHost.PREPARE_MILLIS + 1000));
		assertEquals(AudioService.State.Playing, state());
		assertEquals("Station Chime", screen.text(R.id.track_title));

		screen.activity.findViewById(R.id.pause).performClick();
		ServiceHost.idleUntil(() -> state() == AudioService.State.Paused);
		int pausedAt = screen.audioService().getPosition();
		screen.activity.findViewById(R.id.play).performClick();
		ServiceHost.runFor(Duration.ofMillis(500));
		assertEquals(AudioService.State.Playing, state());
		assertEquals("Station Chime", screen.text(R.id.track_title));
		// Resuming goes on from the paused position of the new row and does not restart it.
		assertTrue(screen.audioService().getPosition() > pausedAt);
	}

	@Test
	public void playPausesResumesAndStops() {
		screen.activity.findViewById(R.id.play).performClick();
		// Idling only until Preparing makes the pause below arrive before preparation ends.
		ServiceHost.idleUntil(() -> state() == AudioService.State.Preparing);
		assertTrue(screen.shows(R.id.pause));
		// A pause while the track prepares holds once it is prepared.
		screen.activity.findViewById(R.id.pause).performClick();
		ServiceHost.runFor(Duration.ofMillis(ServiceHost.PREPARE_MILLIS + 100));
		assertEquals(AudioService.State.Paused, state());
		assertTrue(screen.shows(R.id.play));

		screen.activity.findViewById(R.id.play).performClick();
		ServiceHost.runFor(Duration.ofMillis(2100));
		assertEquals(AudioService.State.Playing, state());
		assertEquals("Local Live Radio", screen.text(R.id.track_title));

		screen.activity.findViewById(R.id.pause).performClick();
		ServiceHost.runFor(Duration.ofMillis(600));
		assertEquals(AudioService.State.Paused, state());
		assertTrue(screen.shows(R.id.play));
		// Six hundred ms after the pause the current time is invisible; once play resumes it shows
		// again.
		assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());
		int pausedAt = screen.audioService().getPosition();

		screen.activity.findViewById(R.id.play).performClick();
		ServiceHost.runFor(Duration.ofMillis(1000));
		assertEquals(AudioService.State.Playing, state());
		assertTrue(screen.audioService().getPosition() > pausedAt);
		assertTrue(screen.shows(R.id.time_current));

		screen.activity.findViewById(R.id.stop).performClick();
		ServiceHost.idleUntil(() -> state() == AudioService.State.Stopped);
		assertEquals("0:00", screen.text(R.id.time_current));
		assertTrue(screen.shows(R.id.play));
	}

	@Test
	public void previousAndNextMoveThroughTheList() {
		play(RadioScreen.ASSET_ROW);
		// Next from ASSET_ROW plays About the Station; two presses of prev from there reach
		// Evening Show, with one wait for both.
		screen.press(R.id.next);
		ServiceHost.runFor(Duration.ofMillis(ServiceHost.PREPARE_MILLIS + 100));
		assertEquals("About the Station", screen.text(R.id.track_title));

		screen.press(R.id.prev);
		screen.press(R.id.prev);
		ServiceHost.runFor(Duration.ofMillis(ServiceHost.PREPARE_MILLIS + 100));
		assertEquals("Evening Show", screen.text(R.id.track_title));
		assertEquals(AudioService.State.Playing, state());

		assertTrue(screen.choose(R.id.stop));
		ServiceHost.idleUntil(() -> state() == AudioService.State.Stopped);
	}

	@Test
	public void repeatAndShuffleModesAreStoredAndApplied() {
		play(RadioScreen.LIVE_ROW);
		// The modes are kept as enum names under REPEAT_MODE and PLAYLIST_MODE in the activity's
		// preferences file.
		android.content.SharedPreferences prefs = RadioScreen.context()
				.getSharedPreferences("com.mivorio.dev137436.app216467.AudioActivity", Context.MODE_PRIVATE);

		screen.choose(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService().getPlaylist().repeatMode);
		screen.choose(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audioService().getPlaylist().repeatMode);
		screen.choose(R.id.repeat_mode_off);
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

		screen.choose(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService().getShuffleMode());
		screen.choose(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.audioService().getShuffleMode());

		// The indicators step on from the mode in force, and a list expanded anew keeps it.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
			screen.press(R.id.indicator_repeat);
			assertEquals(mode, screen.audioService().getPlaylist().repeatMode);
		}
		// This press turns shuffle on, and the refresh that follows must leave it on for the newly
		// expanded list.
		screen.press(R.id.indicator_shuffle);
		List<Intent> expanded = RadioScreen.record(Radio19927_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_EXPANDED);
		assertTrue(screen.choose(R.id.refresh));
		ServiceHost.idleUntil(() -> RadioScreen.has(expanded, Radio19927_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_EXPANDED));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService().getShuffleMode());
		screen.press(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.audioService().getShuffleMode());
	}

	@Test
	public void aListExpandedWhileTheScreenIsStoppedReachesThePlayingService() {
		List<Intent> expanded = RadioScreen.record(Radio19927_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_EXPANDED);
		play(RadioScreen.LIVE_ROW);
		// The refresh starts before the screen stops, so the expanded list is broadcast with no
		// screen in front, and the service must still end up with the manager's current list.
		assertTrue(screen.choose(R.id.refresh));
		screen.controller.pause().stop();
		ServiceHost.idleUntil(() -> RadioScreen.has(expanded, Radio19927_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_EXPANDED));
		assertSame(Radio19927_PlaylistManager.getCurrentPlaylist(), screen.audioService().getPlaylist());
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		assertTrue(screen.choose(R.id.goto_current_track));
		// With nothing played yet, the item shows this toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlayerErrorShowsItsMessageAsTheTitle() {
		// Preparing the LIVE data source throws, and the exception's message replaces the title
		// while the service stops.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RadioScreen.LIVE), new IOException("Station off the air"));
		play(RadioScreen.LIVE_ROW);

		assertEquals("Station off the air", screen.text(R.id.track_title));
		assertEquals(AudioService.State.Stopped, state());
	}

	@Test
	public void contextItemsPlayPauseStopAndRewindTheActiveRow() {
		assertTrue(screen.contextItem(15, RadioScreen.ASSET_ROW));
		ServiceHost.runFor(Duration.ofMillis(ServiceHost.PREPARE_MILLIS + 3000));
		assertEquals(AudioService.State.Playing, state());
		// Item 18 below rewinds, so a position of at least 2000 here makes the later drop below
		// 1000 show a real rewind.
		assertTrue(screen.audioService().getPosition() >= 2000);

		assertTrue(screen.contextItem(18, RadioScreen.ASSET_ROW));
		ServiceHost.runFor(Duration.ofMillis(100));
		assertTrue(screen.audioService().getPosition() < 1000);

		assertTrue(screen.contextItem(16, RadioScreen.ASSET_ROW));
		ServiceHost.idleUntil(() -> state() == AudioService.State.Paused);
		// Only the active row is paused or stopped.
		assertTrue(screen.contextItem(17, RadioScreen.LIVE_ROW));
		ServiceHost.runFor(Duration.ofMillis(100));
		assertEquals(AudioService.State.Paused, state());
		assertTrue(screen.contextItem(17, RadioScreen.ASSET_ROW));
		ServiceHost.idleUntil(() -> state() == AudioService.State.Stopped);
	}

	/**
	 * Runs a track that play() started to its end, and the next one only into its start.
	 */
	private void finishTrack(int duration) {
		ServiceHost.runFor(Duration.ofMillis(duration));
	}

	@Test
	public void atATracksEndTheNextPlaysByTheModesOrPlaybackStops() {
		for (String uri : new String[]{RadioScreen.LIVE, RadioScreen.RECORDING, "http://localhost:8000/about.html"}) {
			// Every URI played here is given 1000 ms, so finishTrack(1000) ends it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		play(RadioScreen.RECORDING_ROW);
		finishTrack(1000);
		// With repeat off, the end of RECORDING_ROW moves on to ASSET_ROW.
		assertEquals(RadioScreen.ASSET_ROW, screen.audioService().getPlaylist().getCurrentIndex());

		play(RadioScreen.LINK_ROW);
		finishTrack(1000);
		// The end of LINK_ROW stops playback with repeat off and wraps to LIVE_ROW with
		// ALL_TRACKS, so LINK_ROW ends the list and LIVE_ROW starts it.
		assertEquals(AudioService.State.Stopped, state());

		screen.choose(R.id.repeat_mode_all);
		play(RadioScreen.LINK_ROW);
		finishTrack(1000);
		assertEquals(RadioScreen.LIVE_ROW, screen.audioService().getPlaylist().getCurrentIndex());
		assertEquals(AudioService.State.Playing, state());

		screen.choose(R.id.repeat_mode_single);
		play(RadioScreen.LIVE_ROW);
		finishTrack(1000);
		// ONE_TRACK plays the same row again.
		assertEquals(RadioScreen.LIVE_ROW, screen.audioService().getPlaylist().getCurrentIndex());

		screen.choose(R.id.repeat_mode_off);
		screen.choose(R.id.shuffle_mode_on);
		play(RadioScreen.LIVE_ROW);
		finishTrack(1000);
		// Shuffle with repeat off must move to a row other than the one that ended.
		assertNotEquals(RadioScreen.LIVE_ROW, screen.audioService().getPlaylist().getCurrentIndex());
	}

	@Test
	public void anErrorDuringPlaybackStopsWithItsMessage() {
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// An error with what 1 and extra -1004 is scheduled 500 ms into the one-minute track, and
		// the 600 ms run passes it.
		info.scheduleErrorAtOffset(500, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RadioScreen.LIVE), info);
		play(RadioScreen.LIVE_ROW);
		ServiceHost.runFor(Duration.ofMillis(600));

		assertEquals(AudioService.State.Stopped, state());
		// Both error codes appear in the title in the order what, extra.
		assertEquals("Playback error (1, -1004)", screen.text(R.id.track_title));
	}
}
