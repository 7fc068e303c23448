/*
 * Wraps the Radio19927 activity built by Robolectric so that tests work it the way a user would.
 * open() sets the activity up and then waits, through ServiceHost, until four rows are shown and
 * both the audio and the cache service instances exist. The accessors read views by id and call
 * the activity's menu, context-menu and click handlers directly. record and has capture local
 * broadcasts. Each test must call reset before record, because reset discards the broadcast
 * manager and every receiver already registered on it.
 */
package com.mivorio.dev137436.app216467;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the radio screen as a user sees and works it, and the local broadcasts the app
 * sends.
 */
final class RadioScreen {
	/**
	 * Row positions follow the order in which the list shows the four stations: live stream,
	 * recording, asset, link.
	 */
	static final String LIVE = "http://localhost:8000/live";
	static final String RECORDING = "http://localhost:8000/files/evening-show.wav";
	static final int LIVE_ROW = 0, RECORDING_ROW = 1, ASSET_ROW = 2, LINK_ROW = 3;

	final ActivityController<Radio19927> controller;
	final Radio19927 activity;

	private RadioScreen(ActivityController<Radio19927> controller) {
		this.controller = controller;
		this.activity = controller.get();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Clears what a test before this one left in the app's static state, and the receivers that
	 * its services and screens left in the process-wide LocalBroadcastManager.
	 */
	static void reset() {
		try {
			// Clearing the private static instance makes the next getInstance build a fresh
			// manager with no receivers. If the field cannot be found or set, the test fails with
			// an AssertionError.
			java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Clears the static current playlist and the two cache maps, so each test starts without a
		// list or cached audio.
		Radio19927_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService.putCacheMap("Radio19927_cache.dat", null);
	}

	static RadioScreen open() {
		return open(new Intent(context(), Radio19927.class));
	}

	/**
	 * Opens the screen and waits until it lists the stations with both services bound.
	 */
	static RadioScreen open(Intent intent) {
		// setup() takes the activity through create, start and resume before the wait begins.
		RadioScreen screen = new RadioScreen(Robolectric.buildActivity(Radio19927.class, intent).setup());
		// Four rows show the list has been filled. The two service checks show that the bindings
		// made by the activity have been delivered by the host.
		ServiceHost.idleUntil(() -> screen.rowTitles().size() == 4 && screen.audioService() != null
				&& ServiceHost.get().service(AudioCacheService.class) != null);
		return screen;
	}

	void close() {
		// The idle call with a condition that is always true runs the main looper one step, so
		// work posted during teardown, such as a service stopping itself, is carried out.
		controller.pause().stop().destroy();
		ServiceHost.idleUntil(() -> true);
	}

	RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	List<String> rowTitles() {
		List<String> titles = new ArrayList<>();
		RecyclerView list = list();
		// Before the layout exists the list may be null, and the result is then empty, which keeps
		// open's wait polling. Only rows currently laid out are counted.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	View row(int position) {
		// The row must be laid out; otherwise there is no view holder for the position.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	AudioService audioService() {
		return ServiceHost.get().service(AudioService.class);
	}

	AudioCacheService cacheService() {
		return ServiceHost.get().service(AudioCacheService.class);
	}

	MenuItem option(int id) {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		return toolbar.getMenu().findItem(id);
	}

	boolean choose(int id) {
		MenuItem item = option(id);
		// When the toolbar menu has no item with this id, a bare RoboMenuItem carrying the id
		// stands in, so the handler can still be called.
		return activity.onOptionsItemSelected(item != null ? item : new RoboMenuItem(id));
	}

	/**
	 * A context menu entry: its group is the action, its id the row.
	 */
	boolean contextItem(int action, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(action);
		return activity.onContextItemSelected(item);
	}

	void press(int id) {
		// The handler receives only a bare view with the given id, so it can react to nothing but
		// the id.
		View view = new View(activity);
		view.setId(id);
		activity.onClick(view);
	}

	/**
	 * Records the local broadcasts with these actions.
	 */
	static List<Intent> record(String... actions) {
		// The list is returned live: the receiver adds each intent on the main looper, so callers
		// see later broadcasts as they arrive.
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent's categories must all be in the filter, so adding DEFAULT lets intents that
		// carry that category match as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static boolean has(List<Intent> received, String action) {
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
