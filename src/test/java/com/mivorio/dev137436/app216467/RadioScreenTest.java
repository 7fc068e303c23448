/*
 * Opens the radio activity with real services running under ServiceHost and checks the station
 * rows, the toolbar and the playlist broadcasts seen on a first start, on a start after saving,
 * and on a refresh. The broadcast actions are written out as a prefix plus a name, so these tests
 * also pin the action strings.
 */
package com.mivorio.dev137436.app216467;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
	private static final List<String> STATIONS =
			Arrays.asList("Local Live Radio", "Evening Show", "Station Chime", "About the Station");
	/**
	 * Shared prefix of the playlist manager's broadcast actions; each action is this prefix plus a
	 * name.
	 */
	private static final String BROADCAST = "com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.broadcast.";

	@Before
	public void setUp() {
		RadioScreen.reset();
	}

	@Test
	public void opensFromTheLauncherIntentAndListsTheStations() {
		// Recording starts before the screen opens, so the broadcasts from startup are caught.
		List<Intent> broadcasts = RadioScreen.record(BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
				BROADCAST + "PLAYLIST_SAVED");
		// Taking the launch intent from the package manager checks that the manifest's launcher
		// entry opens Radio19927.
		Intent launch = RadioScreen.context().getPackageManager().getLaunchIntentForPackage(RadioScreen.context().getPackageName());
		assertEquals(Radio19927.class.getName(), launch.getComponent().getClassName());

		RadioScreen screen = RadioScreen.open(launch);

		assertEquals(STATIONS, screen.rowTitles());
		assertEquals("Radio", screen.activity.getSupportActionBar().getTitle());
		// With no saved file, the start first reports NOT_LOADED and then expands the list from
		// resources. The save may come after open returns, so it is awaited before the file is
		// checked.
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
		ServiceHost.idleUntil(() -> RadioScreen.has(broadcasts, BROADCAST + "PLAYLIST_SAVED"));
		assertTrue(RadioScreen.context().getFileStreamPath("Radio19927_playlist.json").exists());
	}

	@Test
	public void theNextStartTakesTheListFromTheSavedFile() {
		List<Intent> broadcasts = RadioScreen.record(BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_LOADED",
				BROADCAST + "PLAYLIST_EXPANDED");
		RadioScreen first = RadioScreen.open();
		ServiceHost.idleUntil(() -> RadioScreen.has(broadcasts, BROADCAST + "PLAYLIST_SAVED"));
		first.close();
		// Only broadcasts from the second start are kept, so the checks below describe that start
		// alone.
		broadcasts.clear();

		RadioScreen second = RadioScreen.open();

		assertEquals(STATIONS, second.rowTitles());
		// The second start reads the file written by the first start and does not expand from
		// resources.
		assertTrue(RadioScreen.has(broadcasts, BROADCAST + "PLAYLIST_LOADED"));
		assertTrue(!RadioScreen.has(broadcasts, BROADCAST + "PLAYLIST_EXPANDED"));
	}

	@Test
	public void refreshExpandsTheListAgainAndStopsItsProgressWhenExpanded() {
		RadioScreen screen = RadioScreen.open();
		// The recorder is registered after open, so only the EXPANDED caused by the refresh is
		// seen.
		List<Intent> broadcasts = RadioScreen.record(BROADCAST + "PLAYLIST_EXPANDED");

		assertTrue(screen.choose(R.id.refresh));
		// While the refresh runs, the menu item shows an action view as its progress indicator; it
		// is removed once EXPANDED arrives.
		View progress = screen.option(R.id.refresh).getActionView();
		assertNotNull(progress);

		ServiceHost.idleUntil(() -> RadioScreen.has(broadcasts, BROADCAST + "PLAYLIST_EXPANDED"));
		assertNull(screen.option(R.id.refresh).getActionView());
		assertEquals(STATIONS, screen.rowTitles());
	}
}
