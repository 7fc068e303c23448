/*
 * Runs the playlist manager service through real intents and checks each result by the local
 * broadcasts it sends and by the static current playlist. setUp must call RadioScreen.reset before
 * record: reset drops the process-wide LocalBroadcastManager, and a receiver registered before
 * that would never hear the service. awaitBroadcast hands out the recorded broadcasts strictly in
 * arrival order, so each test asserts them in the order the service sends them. save() puts a
 * playlist in place as the static current list and waits for SAVED, so that later loads in the
 * same test find the file.
 */
package com.mivorio.dev137436.app216467;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String FILE = "Radio19927_playlist.json";
	private static final String LOADED = Radio19927_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_LOADED;
	private static final String NOT_LOADED = Radio19927_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_NOT_LOADED;
	private static final String EXPANDED = Radio19927_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_EXPANDED;
	private static final String SAVED = Radio19927_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_SAVED;
	private static final String ERROR = Radio19927_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_ERROR;

	private Context context;
	private List<Intent> broadcasts;

	@Before
	public void setUp() {
		RadioScreen.reset();
		context = RadioScreen.context();
		broadcasts = RadioScreen.record(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
	}

	/**
	 * Cursor into broadcasts. Each awaitBroadcast call returns the entry at this index and moves
	 * past it, so a broadcast is never returned twice.
	 */
	private int read;

	private Intent awaitBroadcast() {
		// ServiceHost.idleUntil steps the main looper in 10 ms slices, where local broadcasts are
		// delivered, and fails the test after ten seconds of real time.
		ServiceHost.idleUntil(() -> broadcasts.size() > read);
		return broadcasts.get(read++);
	}

	/**
	 * The four arrays run in parallel, one entry per item: index 0 is a stream titled Live and
	 * index 1 the bundled asset titled Chime. The timestamp is set on the expander so that a test
	 * can make the saved list fresh or aged.
	 */
	private Playlist twoStations(long timestamp) {
		Playlist.Expander expander = new Playlist.Expander("radio", "Radio");
		expander.expand(new String[]{"http://localhost:8000/live", "chime.wav"}, new String[]{"Live", "Chime"},
				new String[]{"", ""}, new String[]{"STREAM", "ASSET"});
		expander.timestamp = timestamp;
		return expander.build();
	}

	private void save(Playlist playlist) {
		// The SAVE action writes whatever is the static current playlist, so it has to be set
		// before the service starts. With none set, savingWithNoListIsAnError shows the result.
		Radio19927_PlaylistManager.setCurrentPlaylist(playlist);
		Intent save = new Intent(Radio19927_PlaylistManager.PLAYLIST_MANAGER_ACTION_SAVE, null, context, Radio19927_PlaylistManager.class);
		save.putExtra(Radio19927_PlaylistManager.PLAYLIST_MANAGER_FILENAME, FILE);
		context.startService(save);
		assertEquals(SAVED, awaitBroadcast().getAction());
	}

	private Intent load(long maxAge) {
		Intent load = Radio19927_PlaylistManager.createLoadIntent(context, FILE);
		// The max age in milliseconds decides whether the file's timestamp is recent enough; 0
		// accepts any age.
		load.putExtra(Radio19927_PlaylistManager.PLAYLIST_MANAGER_MAX_AGE_MILLISECS, maxAge);
		return load;
	}

	@Test
	public void aSavedListLoadsFreshWithItsItems() {
		save(twoStations(System.currentTimeMillis()));
		// Clearing the static list means a LOADED result can only have come from reading the file.
		Radio19927_PlaylistManager.setCurrentPlaylist(null);

		context.startService(load(Radio19927_PlaylistManager.DEFAULT_EXPIRATION_MSEC));

		assertEquals(LOADED, awaitBroadcast().getAction());
		assertEquals(PlaylistManagerStatus.FRESH, Radio19927_PlaylistManager.readStatus((ContextWrapper) context));
		Playlist loaded = Radio19927_PlaylistManager.getCurrentPlaylist();
		assertEquals("radio", loaded.id);
		assertEquals(Arrays.asList("Live", "Chime"), Arrays.asList(loaded.getItem(0).title, loaded.getItem(1).title));
		// The type string ASSET given to the expander survives the save and load as the enum
		// value.
		assertEquals(AudioItem.Type.ASSET, loaded.getItem(1).type);
	}

	@Test
	public void aListPastItsMaxAgeIsStaleAndAMissingFileIsNotFound() {
		// Nothing has been saved yet in this test, so the first load finds no file and reports
		// NOT_FOUND in the status extra.
		context.startService(load(Radio19927_PlaylistManager.DEFAULT_EXPIRATION_MSEC));
		Intent missing = awaitBroadcast();
		assertEquals(NOT_LOADED, missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(Radio19927_PlaylistManager.PLAYLIST_MANAGER_STATUS));

		// The saved list's age is twice the allowed maximum. For example, with a maximum of 1000
		// ms the timestamp is now minus 2000 ms, so the same load is refused as STALE.
		save(twoStations(System.currentTimeMillis() - 2 * Radio19927_PlaylistManager.DEFAULT_EXPIRATION_MSEC));
		context.startService(load(Radio19927_PlaylistManager.DEFAULT_EXPIRATION_MSEC));
		Intent stale = awaitBroadcast();
		assertEquals(NOT_LOADED, stale.getAction());
		assertEquals("STALE", stale.getStringExtra(Radio19927_PlaylistManager.PLAYLIST_MANAGER_STATUS));

		// A max age of 0 takes the file however old it is.
		context.startService(load(0L));
		assertEquals(LOADED, awaitBroadcast().getAction());
	}

	@Test
	public void expandFillsTheCurrentListFromTheArraysAndSavesIt() {
		// The placeholder has id radio and no items; the expand action fills this list and keeps
		// its id.
		Playlist placeholder = new Playlist.Expander("radio", "Radio").build();
		Radio19927_PlaylistManager.setCurrentPlaylist(placeholder);
		Intent expand = new Intent(Radio19927_PlaylistManager.PLAYLIST_MANAGER_ACTION_EXPAND, null, context, Radio19927_PlaylistManager.class);
		// Extras carry the ids of string-array resources, not the strings themselves; the service
		// reads the arrays in parallel as twoStations does.
		expand.putExtra(Radio19927_PlaylistManager.PLAYLIST_MANAGER_FILES_RES_ID, R.array.Radio19927_track_files);
		expand.putExtra(Radio19927_PlaylistManager.PLAYLIST_MANAGER_TITLES_RES_ID, R.array.Radio19927_track_titles);
		expand.putExtra(Radio19927_PlaylistManager.PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, R.array.Radio19927_track_descriptions);
		expand.putExtra(Radio19927_PlaylistManager.PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, R.array.Radio19927_track_types);
		expand.putExtra(Radio19927_PlaylistManager.PLAYLIST_MANAGER_FILENAME, FILE);
		// With this flag set, the service writes FILE once expanding is done, so a SAVED broadcast
		// follows EXPANDED.
		expand.putExtra(Radio19927_PlaylistManager.PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, true);
		context.startService(expand);

		assertEquals(EXPANDED, awaitBroadcast().getAction());
		Playlist expanded = Radio19927_PlaylistManager.getCurrentPlaylist();
		// Four items come from the resource arrays, and the one at index 3 is a LINK.
		assertEquals(4, expanded.size());
		assertEquals("radio", expanded.id);
		assertEquals(AudioItem.Type.LINK, expanded.getItem(3).type);
		assertEquals(SAVED, awaitBroadcast().getAction());
		assertEquals(PlaylistManagerStatus.SAVED, Radio19927_PlaylistManager.readStatus((ContextWrapper) context));
	}

	@Test
	public void savingWithNoListIsAnError() {
		// No playlist was set after reset, so the current list is null when SAVE runs.
		context.startService(new Intent(Radio19927_PlaylistManager.PLAYLIST_MANAGER_ACTION_SAVE, null, context,
				Radio19927_PlaylistManager.class).putExtra(Radio19927_PlaylistManager.PLAYLIST_MANAGER_FILENAME, FILE));

		Intent error = awaitBroadcast();
		assertEquals(ERROR, error.getAction());
		assertEquals("ERROR_SAVING", error.getStringExtra(Radio19927_PlaylistManager.PLAYLIST_MANAGER_STATUS));
		// A failed save must leave no file behind.
		assertFalse(context.getFileStreamPath(FILE).exists());
	}

	@Test
	public void cancelStopsALoadThatIsUnderWay() {
		save(twoStations(System.currentTimeMillis()));
		Playlist before = new Playlist.Expander("other", "Other").build();
		Radio19927_PlaylistManager.setCurrentPlaylist(before);

		// Load and cancel are started back to back, so both are queued before the main looper runs
		// either of them.
		context.startService(load(0L));
		context.startService(new Intent(Radio19927_PlaylistManager.PLAYLIST_MANAGER_ACTION_CANCEL, null, context,
				Radio19927_PlaylistManager.class));
		// Waits until the host has destroyed the manager, which it does once the service stops
		// itself and has no bound clients.
		ServiceHost.idleUntil(() -> ServiceHost.get().service(Radio19927_PlaylistManager.class) == null);
		// A further 500 ms of app time lets any late broadcast from a worker still arrive before
		// the checks.
		ServiceHost.runFor(java.time.Duration.ofMillis(500));

		assertFalse(RadioScreen.has(broadcasts, LOADED));
		// The cancelled load must not replace the current list, so the very same instance is still
		// in place.
		assertSame(before, Radio19927_PlaylistManager.getCurrentPlaylist());
		// Index 0 is the SAVED broadcast from save(). Every later broadcast, if any, must report
		// CANCELLED_LOADING.
		List<Intent> errors = new ArrayList<>(broadcasts.subList(1, broadcasts.size()));
		for (Intent error : errors) {
			assertEquals("CANCELLED_LOADING", error.getStringExtra(Radio19927_PlaylistManager.PLAYLIST_MANAGER_STATUS));
		}
	}
}
