package com.mivorio.dev137436.app216467;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's items through MediaPlayer: assets from the app's assets, items that the audio
 * cache holds from their cached file, anything else from its URL. Every change is sent as a local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State {Preparing, Stopped, Playing, Paused}

	static final String ACTION_BASE = "com.mivorio.dev137436.app216467.audio.action.";
	static final String ACTION_PLAY = ACTION_BASE + "PLAY";
	static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
	static final String ACTION_STOP = ACTION_BASE + "STOP";
	static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";
	static final String ACTION_NEXT = ACTION_BASE + "NEXT";

	static final String EXTRA_BASE = "com.mivorio.dev137436.app216467.extra.";
	static final String EXTRA_TRACK_INDEX = EXTRA_BASE + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA_BASE + "PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	static final String EXTRA_TITLE = EXTRA_BASE + "TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_BASE + "PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = EXTRA_BASE + "STATE";
	static final String EXTRA_SEEK_POSITION = EXTRA_BASE + "SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_BASE + "NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";

	static final String BROADCAST_BASE = "com.mivorio.dev137436.app216467.broadcast.";
	static final String BROADCAST_STATE_CHANGED = BROADCAST_BASE + "STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_BASE + "POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_BASE + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * The cache file whose downloads are played from disk.
	 */
	static final String AUDIO_CACHE_FILE = "audio_cache.dat";

	/**
	 * The running service, told of loaded and expanded playlists by the playlist manager.
	 */
	private static volatile AudioService runningService;

	public int playerType;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * The list index of the item that player holds, and whether it is prepared.
	 */
	private int playerIndex = -1;
	private boolean prepared;
	private State state = State.Stopped;
	private String nowPlayingText = "";
	private boolean wakeLockEnabled;
	private boolean streaming;
	/**
	 * A play request that waits for its playlist: the list's id and the track.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		runningService = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			onPlayRequest(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * A paused track resumes when the request is for its item or for none; one paused while it was
	 * preparing starts once it is prepared. Without a list, the manager's current list is taken
	 * when it is the requested one; otherwise the load intent is sent and the track plays once the
	 * list is loaded.
	 */
	private void onPlayRequest(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (playlist == null) {
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			Playlist managerPlaylist = Radio19927_PlaylistManager.getCurrentPlaylist();
			if (managerPlaylist != null && managerPlaylist.id != null && managerPlaylist.id.equals(playlistId)) {
				playlist = managerPlaylist;
			} else {
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null && playlistId != null) {
					pendingPlaylistId = playlistId;
					pendingTrackIndex = index;
					setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						pendingPlaylistId = null;
						broadcastError(e.toString());
					}
				}
				return;
			}
		}
		if (state == State.Paused && (index == -1 || index == playerIndex)) {
			if (prepared) {
				player.start();
				setState(State.Playing);
			} else {
				setState(State.Preparing);
			}
		} else {
			play(index);
		}
	}

	/**
	 * Plays the item at index, or the current item (the first when there is none) for an index
	 * out of range.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		releasePlayer();
		player = new MediaPlayer();
		playerIndex = index;
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
		if (wakeLockEnabled) {
			player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		}
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setNowPlayingText(item.title);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(State.Preparing);
		try {
			streaming = false;
			if (item.isAsset()) {
				String assetName = playlist.folder != null && !playlist.folder.isEmpty() ? playlist.folder + "/" + item.uri : item.uri;
				try (AssetFileDescriptor afd = getAssets().openFd(assetName)) {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			} else {
				String cachedPath = getCachedPath(item.uri);
				if (cachedPath != null) {
					player.setDataSource(cachedPath);
				} else {
					streaming = true;
					player.setDataSource(item.uri);
				}
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			onPlaybackError(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private static String getCachedPath(String uri) {
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILE);
		if (cacheMap != null && uri != null && cacheMap.isDownloaded(uri)) {
			String path = cacheMap.getPath(uri);
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	/**
	 * A track that is still preparing is paused as well: it stays paused once it is prepared.
	 */
	private void pause() {
		if (state == State.Playing || state == State.Preparing) {
			if (prepared) {
				player.pause();
			}
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		if (state != State.Stopped) {
			setState(State.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == player) {
			prepared = true;
			if (state != State.Paused) {
				mp.start();
				setState(State.Playing);
			}
		}
	}

	/**
	 * The next track by the list's repeat and shuffle modes, or stop after the last one.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		onPlaybackError("Playback error (" + what + ", " + extra + ")");
		return true;
	}

	private void onPlaybackError(String message) {
		releasePlayer();
		setState(State.Stopped);
		broadcastError(message);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Called by the playlist manager on its worker thread; the service takes the list on the main
	 * thread.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = runningService;
		if (service != null && loaded != null) {
			new Handler(service.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.takePlaylist(loaded);
				}
			});
		}
	}

	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	/**
	 * Takes the list when it is the one playing, keeping the current track, or the one a play
	 * request waits for, which then plays.
	 */
	private void takePlaylist(Playlist loaded) {
		if (playlist != null && playlist.isSameList(loaded)) {
			loaded.setCurrentIndex(playlist.getCurrentIndex());
			loaded.playerState = state;
			playlist = loaded;
		} else if (playlist == null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			playlist = loaded;
			pendingPlaylistId = null;
			play(pendingTrackIndex);
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True while the current item plays from its URL rather than from a file.
	 */
	public boolean isStreaming() {
		return streaming && state != State.Stopped;
	}

	public boolean hasCurrentTrack() {
		return getCurrentItem() != null;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * Milliseconds into the track, or -1 when nothing is playing or paused.
	 */
	public int getPosition() {
		if (prepared && (state == State.Playing || state == State.Paused)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	public void rewind() {
		if (prepared && (state == State.Playing || state == State.Paused)) {
			player.seekTo(0);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, 0);
			broadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Whether the player keeps the CPU awake; applies from the next track on.
	 */
	public void setWakeLockEnabled(boolean enabled) {
		wakeLockEnabled = enabled;
	}
}
