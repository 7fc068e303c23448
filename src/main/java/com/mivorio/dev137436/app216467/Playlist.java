package com.mivorio.dev137436.app216467;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index and the repeat and shuffle modes that
 * decide which item comes next.
 */
public class Playlist {

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum UpdateMode {AUTOMATIC}

	/**
	 * MANUAL is a user's prev/next; AUTOMATIC is the end of a track.
	 */
	public enum Trigger {MANUAL, AUTOMATIC}

	private static Random random;

	public String id;
	public String title;
	public String subtitle;
	public String author;
	public String artwork;
	public String genre;
	public String description;
	public String folder;
	public String path;
	public List<AudioItem> items;
	public UpdateMode updateMode = UpdateMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public long timestamp;
	public AudioService.State playerState = AudioService.State.Stopped;
	private int currentIndex = -1;

	Playlist(PlaylistExpander expander) {
		id = expander.id;
		title = expander.title;
		subtitle = expander.subtitle;
		author = expander.author;
		artwork = expander.artwork;
		genre = expander.genre;
		description = expander.description;
		folder = expander.folder;
		path = expander.path;
		items = expander.items != null ? expander.items : new ArrayList<AudioItem>();
		updateMode = expander.updateMode;
		shuffleMode = expander.shuffleMode;
		repeatMode = expander.repeatMode;
		timestamp = expander.timestamp;
	}

	/**
	 * Builds the playlist that the file task has read.
	 */
	public Playlist(FileTask fileTask, Context context, byte flags) {
		JSONObject json = fileTask.json;
		id = json.optString("id", null);
		title = json.optString("title", null);
		subtitle = json.optString("subtitle", null);
		author = json.optString("author", null);
		artwork = json.optString("artwork", null);
		genre = json.optString("genre", null);
		description = json.optString("description", null);
		folder = json.optString("folder", null);
		path = json.optString("path", null);
		updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.AUTOMATIC.name()));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		timestamp = fileTask.timestamp;
		items = new ArrayList<>();
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			AudioItem.Builder builder = new AudioItem.Builder();
			builder.uri = o.optString("uri", null);
			builder.title = o.optString("title", null);
			builder.description = o.optString("description", null);
			builder.artist = o.optString("artist", null);
			builder.album = o.optString("album", null);
			builder.year = o.optString("year", null);
			builder.type = AudioItem.Type.valueOf(o.optString("type", AudioItem.Type.STREAM.name()));
			items.add(builder.build());
		}
		setCurrentIndex(json.optInt("currentIndex", -1));
	}

	/**
	 * Whether this screen's list is built by the playlist manager (and can be refreshed) rather than
	 * in place; the shipped setting playlist_expandable decides.
	 */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * Makes sure the shared state that shuffling draws on is there.
	 */
	public static synchronized void validate() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * Same id and path: two loads of one list.
	 */
	public boolean isSameList(Playlist other) {
		return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(path, other.path);
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Takes a valid index or -1 (no current item); other values are ignored.
	 */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	/**
	 * Moves to the next item and returns true, or returns false when the list is played out. At a
	 * track's end ONE_TRACK stays on the track; SHUFFLE picks another item at random; the last item
	 * goes on to the first only with ALL_TRACKS or on a user's request.
	 */
	public boolean next(Trigger trigger) {
		int count = size();
		if (count == 0) {
			return false;
		}
		if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
			validate();
			boolean hasCurrent = isValidIndex(currentIndex);
			int index = random.nextInt(hasCurrent ? count - 1 : count);
			currentIndex = hasCurrent && index >= currentIndex ? index + 1 : index;
			return true;
		}
		if (currentIndex + 1 < count) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS || trigger == Trigger.MANUAL) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the item before, from the first to the last.
	 */
	public boolean previous() {
		int count = size();
		if (count == 0) {
			return false;
		}
		currentIndex = currentIndex > 0 ? currentIndex - 1 : count - 1;
		return true;
	}

	/**
	 * Collects a playlist's parts before build() makes it.
	 */
	public static class PlaylistExpander {
		public enum State {PENDING, RUNNING, DONE, CANCELLED}

		public volatile State state = State.PENDING;
		public String id;
		public String title;
		public String subtitle;
		public String author;
		public String artwork;
		public String genre;
		public String description;
		public String folder;
		public String path;
		public ArrayList<AudioItem> items;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public long timestamp;

		PlaylistExpander() {
		}

		public PlaylistExpander(Context context) {
		}

		public Playlist build() {
			return new Playlist(this);
		}
	}

	/**
	 * Fills a playlist's items from the parallel arrays of files, titles, descriptions and types,
	 * keeping the id and title it was made with.
	 */
	public static class Expander extends PlaylistExpander {

		public Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Arrays of different lengths give a list with no items. Each type must be an
		 * AudioItem.Type name.
		 */
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			items = new ArrayList<>();
			if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.uri = files[i];
					builder.title = titles[i];
					builder.description = descriptions[i];
					builder.type = AudioItem.Type.valueOf(types[i]);
					items.add(builder.build());
				}
			}
			if (!isCancelled()) {
				timestamp = System.currentTimeMillis();
				state = State.DONE;
			}
			return this;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's storage. timestamp is the
	 * time the list was built, which the playlist manager measures its age by.
	 */
	public static class FileTask {
		public enum State {PENDING, RUNNING, DONE, CANCELLED, ERROR}

		public volatile State state = State.PENDING;
		public long timestamp;
		JSONObject json;
		private Playlist playlist;

		public FileTask() {
		}

		public FileTask(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it can't
		 * be read or parsed.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			}
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestamp = json.getLong("timestamp");
				state = State.DONE;
			} catch (JSONException e) {
				state = State.ERROR;
				throw new IOException(e);
			}
		}

		public void write(DataOutputStream os) throws IOException {
			try {
				JSONObject o = new JSONObject();
				o.put("timestamp", playlist.timestamp);
				o.put("id", playlist.id);
				o.put("title", playlist.title);
				o.put("subtitle", playlist.subtitle);
				o.put("author", playlist.author);
				o.put("artwork", playlist.artwork);
				o.put("genre", playlist.genre);
				o.put("description", playlist.description);
				o.put("folder", playlist.folder);
				o.put("path", playlist.path);
				o.put("updateMode", playlist.updateMode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.getItem(i);
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("uri", item.uri);
					jsonItem.put("title", item.title);
					jsonItem.put("description", item.description);
					jsonItem.put("artist", item.artist);
					jsonItem.put("album", item.album);
					jsonItem.put("year", item.year);
					jsonItem.put("type", item.type.name());
					array.put(jsonItem);
				}
				o.put("items", array);
				os.write(o.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
