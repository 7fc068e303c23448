/*
 * Shows a radio playlist in a RecyclerView and drives playback and caching through two bound
 * services, AudioService and AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop unbinds and unregisters them, so service fields and
 * receivers are live only between those calls. The playlist is built straight from string-array
 * resources, or comes from Radio19927_PlaylistManager, whose LOADED and EXPANDED broadcasts
 * replace the playlist field and hand it to the audio service. CacheSyncTask walks the playlist
 * off the main thread to match each cache entry with files on disk and with what the service is
 * playing, then redraws the list. Menu and button actions become service intents, and ringtone
 * actions pass through permission requests whose state is kept in pendingPermissionRequest and
 * pendingPermissionPosition.
 */
package com.mivorio.dev137436.app216467;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * refreshPlaylistView passes this activity to the PlaylistAdapter, so row taps arrive at
 * onItemClick and long-press menus at onItemContextMenu, and the control buttons registered in
 * onCreate arrive at onClick.
 */
public class Radio19927 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClick, PlaylistAdapter.OnContextMenu {

	/**
	 * Hears LOADED: the cache map is there now, so it is matched with the files again.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// startCacheSync cancels any task still running before starting a new one, so several
			// LOADED broadcasts in a row leave only the newest sync doing work.
			startCacheSync();
		}
	}

	/**
	 * Handles the audio service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
	 * TRACK_CHANGED and ERROR broadcasts. Every branch sits behind isPlayingThisPlaylist, so while
	 * the service holds a different list, none of these broadcasts touch this screen's controls or
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev137436.app216467.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app216467.extra.PLAYER_TYPE", 0);

					// State.valueOf needs the STATE extra to be an exact State name. A missing
					// extra makes valueOf throw NullPointerException, and an unknown name makes it
					// throw IllegalArgumentException, so the service must always send this extra
					// with STATE_CHANGED.
					switch (AudioService.State.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Stopped:
							// onStop sets seekBar to null. The Stopped branch looks it up again so
							// the progress can be reset to zero after a restart. The other
							// branches only use it when it is already set.
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							stopBlink();
							// The title is blanked only when it holds something other than the "no
							// track" string, so that message stays on screen after a stop while a
							// real track title is cleared.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlink();
							break;
						default:
							break;
					}

					// The list is redrawn after every state change so row indicators, such as
					// which row is playing or paused, follow the service. recyclerView is set in
					// onCreate before any receiver is registered.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app216467.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0, which shows as the formatted zero time.
					// The time text is updated in both branches, and only the seek bar update
					// needs the view to exist.
					if (seekBar != null) {
						final int trackPosition = intent.getIntExtra("com.mivorio.dev137436.app216467.extra.SEEK_POSITION", 0);
						seekBar.setProgress(trackPosition);
						setTimeText(TimeUtils.formatTime(trackPosition));
					} else {
						final int trackPosition = intent.getIntExtra("com.mivorio.dev137436.app216467.extra.SEEK_POSITION", 0);
						setTimeText(TimeUtils.formatTime(trackPosition));
					}
				} else if ("com.mivorio.dev137436.app216467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					final String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.NOW_PLAYING_TEXT");
					final String text;
					// A null or empty text shows the "no track" string. A real text is replaced by
					// an empty title only while the service is Stopped and the title is not
					// already "no track", matching the Stopped branch above. For example, after a
					// stop the title was blanked, and a late text for the old track must not bring
					// it back.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						} else {
							text = nowPlayingText;
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev137436.app216467.broadcast.TRACK_CHANGED".equals(action)) {
					// title and time are updated by the position broadcast
				} else if ("com.mivorio.dev137436.app216467.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.ERROR_MESSAGE");
					// Only a non-null error message replaces the title. A broadcast without the
					// extra leaves the current title as it is.
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.mivorio.dev137436.app216467.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app216467.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED both take
	 * Radio19927_PlaylistManager.getCurrentPlaylist() as the new playlist, force repeat to OFF,
	 * keep the current shuffle mode and redraw the list. NOT_LOADED falls back to expanding the
	 * list from resources. ERROR only stops the refresh animation when expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, so it compares the
				// service's list with the old one. A service without any playlist also counts as a
				// match, so a fresh service receives the new list. The local variable hides the
				// method of the same name, which is called again further down, after the field has
				// changed.
				boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
																		 audioService.getPlaylist().isSameList(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// getPlaylistShuffleMode reads the old playlist's mode, so it must run before the
				// field is overwritten. Otherwise the user's shuffle choice would be lost on every
				// reload.
				final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				final Playlist loadedPlaylist = Radio19927_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylistSelection runs before refreshPlaylistView, so the adapter and
					// any pending auto-play see the index of the track the service is already
					// playing rather than the list's stored index.
					syncPlaylistSelection(playlist);
					refreshPlaylistView(); // NOTE this may start auto playing a track if AutoPlayPending is true

					// savePlaylist registers this playlist with the manager and starts a SAVE of
					// Radio19927_playlist.json, so the loaded list is written back with its new
					// selection and modes.
					savePlaylist();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							startBlink();
						}
					}
					// The cache map may have been matched before this list arrived.
					startCacheSync();
				}
			} else if ("com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// loadPlaylistFromResources starts an EXPAND and the refresh animation. Its result
				// comes back through the EXPANDED branch below.
				loadPlaylistFromResources();
			} else if ("com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
																			   audioService.getPlaylist().isSameList(
																					   playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				final Playlist loadedPlaylist = Radio19927_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistSelection(playlist);
					refreshPlaylistView(); // NOTE this may start auto playing a track if AutoPlayPending is true

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					startCacheSync();
				}

				// The refresh animation stops after EXPANDED even when the manager had no playlist
				// to give, so the spinner cannot stay on.
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					   && "com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An action cannot equal both strings, so only the ERROR broadcast reaches this
				// branch. The STATUS extra must be an exact PlaylistManagerStatus name, or valueOf throws.
				final String status = intent.getStringExtra("com.mivorio.dev137436.app216467.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistManagerStatus loadStatus = PlaylistManagerStatus.valueOf(status);
					switch (loadStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background sync of cache statuses with the playlist. doInBackground returns a Boolean that
	 * is true when any cache entry was changed, and onPostExecute redraws the list only in that
	 * case. The activity field must be set before execute, because doInBackground reads the
	 * playlist and both services through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio19927 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;

			// Without a playlist or a bound cache service, nothing is checked and the result is
			// false, so no redraw follows.
			if (activity.playlist != null && activity.audioCacheService != null) {
				final String externalStorageState = Environment.getExternalStorageState();
				// This is true for read-only mounted storage too. It only decides whether cached
				// files are looked up on disk. When it is false, every cached file counts as
				// missing.
				final boolean externalWritable = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
												 Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				final boolean isNetworkAvailable = ConnectivityChecker.isNetworkAvailable();

				if (activity.audioService != null) {
					// currentItem comes from the service only while the service holds this same
					// list. Otherwise the empty item is used, and the playing-state updates
					// further down are skipped because isPlayingThisPlaylist is false.
					final boolean isPlayingThisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
					final AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int tracksCount = activity.playlist.size();
					for (int i = 0; i < tracksCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							boolean isCurrentTrack = false;
							// Tracks are matched by normalized URIs compared without case. A null
							// URI on either side means the item is not the current track.
							if (currentItem != null && item.uri != null && currentItem.uri != null) {
								isCurrentTrack = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							}

							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// External entries are only checked for a missing file, which
								// marks them as not downloaded. Entries marked DOWNLOADED are
								// always rewritten, either confirmed as downloaded or reset to
								// NONE, and both cases count as a change. So a list holding any
								// downloaded item always gets redrawn after a sync.
								if (cacheItem.external) {
									// external file
									final boolean fileExists = externalWritable && activity.cachedFileExists(cacheItem.filename);
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(uri, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									final boolean fileExists = externalWritable && activity.cachedFileExists(cacheItem.filename);
									if (fileExists) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									result = true;
								}
								final CacheItem.CacheStatus cacheStatus = cacheItem.status;

								// Restart queued downloads if network is available
								if (isNetworkAvailable && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else { // check status of current file playing
									final boolean isPlaying = cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING;
									// An entry still marked PLAYING or STREAMING that is no longer
									// the service's current track becomes STOPPED. For example,
									// track 3 marked PLAYING while the service moved to track 5
									// gives track 3 STOPPED here, and the block below marks track
									// 5.
									final boolean isPlayingOtherFile = isPlaying && (!isPlayingThisPlaylist || !isCurrentTrack);
									if (isPlayingOtherFile) {
										// Not playing this file anymore, so change the cache status for this file.
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										result = true;
									}
								}
							}

							// This runs whether or not the URI has a cache entry. The current
							// track gets STREAMING or PLAYING while playing, and PAUSED while
							// paused. A stopped service leaves its status unchanged.
							if (isPlayingThisPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only file presence is checked. Playing and queued
					// states are left as they are, since no current track is known.
					final int tracksCount = activity.playlist.size();
					for (int i = 0; i < tracksCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.external) {
									if (externalWritable && activity.cachedFileExists(cacheItem.filename)) {
										// An external entry whose file is still present needs no
										// change, so the loop skips it without setting result.
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									// Non-external entries that are not DOWNLOADED have no file to
									// check here, so they are skipped.
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (externalWritable && activity.cachedFileExists(cacheItem.filename)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected final void onPostExecute(Object results) {
			// doInBackground always returns a Boolean, so the cast is safe here. The adapter is
			// redrawn only when the task was not cancelled and some entry changed.
			final boolean changed = (Boolean) results;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	private static boolean initialized = true;
	private static MivorioActivity.AdHelper sAdHelper = new MivorioActivity.AdHelper();
	int appLabelResId = -1;
	/**
	 * Holds the last text given to setTrackTitle, even when the title view was missing. It is
	 * saved under "StatusText" and restored in onCreate, and the receivers compare it with the "no
	 * track" string.
	 */
	private String statusText;
	private int toolbarColor;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache service's onServiceConnected and the unbind in onStop or a
	 * disconnect. onStart binds the cache service again only while this is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private Radio19927.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details the progress dialog is fetching. It is saved as the
	 * "GettingTrackInfo" parcelable, so a recreated activity knows a fetch was pending, and it is
	 * cleared when the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL of the last failed stream info fetch. isNewStreamUrl returns false for it, so
	 * asking again for the same stream shows the dialog without fetching.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than being built in onCreate.
	 * It decides whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the first track should play once both playlist and service are ready.
	 * onServiceConnected or refreshPlaylistView clears it, whichever gets there first.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu applies it once the item is created.
	 */
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be on screen. It is saved across recreation and
	 * cleared by that dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheController pendingRefreshTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means nothing pending. pendingPermissionRequest keeps the kind (1 to 3) and
	 * pendingPermissionPosition keeps the list position, as handleRingtoneRequest stores them.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColorRaw = -536870913;
	private int toolbarColorAdjusted = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareIconShown = false;
	private boolean titleVisible = false;
	private final Handler uiHandler = new Handler();
	private int rotation = -1;
	/**
	 * List position from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It
	 * takes priority over autoPlayPending and is cleared after one use.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder is expected to be a ServiceBinder. serviceBound becomes true even when
			// serviceRef returns null, so the steps below check audioService themselves.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					startBlink();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this activity's list. If it
				// already holds the same list, this activity adopts the service's instance, so
				// both share one current index and state, and the adapter switches to it. A
				// different list is left with the service.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setWakeLockEnabled(false);
				} else {
					if (playlist.isSameList(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setWakeLockEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				// Auto-play runs here only when the playlist was ready before the service
				// connected. An explicit track index wins over autoPlayPending, and both are
				// cleared so the track starts once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The service is obtained the same way as the audio service. The steps below use it
			// without a null check.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			// Switch the service to this activity's cache file, saving the previous one first
			final AudioCacheService cacheService = audioCacheService;
			final String cacheFile = "audio_cache.dat";
			// Points the service at "audio_cache.dat". If no cache map is loaded yet, the file is
			// simply set. If a map is loaded for another file, that file is saved and closed
			// first, unless no file was set at all. If the service already uses this file, nothing
			// changes.
			if (cacheFile.length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!cacheFile.equals(cacheService.currentFile)) {
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
							cacheService.setCurrentFile(cacheFile, true);
						} else {
							cacheService.saveToCache(cacheService.currentFile);
							cacheService.closeFile(cacheService.currentFile);
							cacheService.setCurrentFile(cacheFile, false);
						}
					}
				} else {
					cacheService.setCurrentFile(cacheFile, false);
				}
			}

			// Merge the external cache file unless it is already known to be missing
			final String externalFile = "Radio19927_cache.dat";
			if (externalFile.length() > 0) {
				boolean notFound = false;
				// The key is "notfound_" plus the file name, and it marks a file already known to be
				// missing so no loader is started for it.
				final SharedPreferences sharedPreferences = cacheService.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (sharedPreferences != null) {
					notFound = sharedPreferences.getBoolean("notfound_" + externalFile, false);
				}
				// The external cache file is merged into the current cache through
				// AudioCacheLoader with MERGE_AND_DELETE. This is skipped when it is flagged as
				// missing or is itself the current file.
				if (!notFound && !externalFile.equals(cacheService.currentFile)) {
					Intent intent = new Intent(cacheService, AudioCacheLoader.class);
					intent.putExtra("com.mivorio.dev137436.app216467.extra.FILENAME", externalFile);
					intent.putExtra("com.mivorio.dev137436.app216467.extra.MERGE_AND_DELETE", true);
					cacheService.startService(intent);
				}
			}

			// A sync runs right after connecting, since the cache service is now available for
			// CacheSyncTask to read.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// pendingRefreshTask is dropped together with the connection, so nothing keeps using a
			// controller tied to the old service.
			pendingRefreshTask = null;
		}
	};
	/**
	 * Blinks the time text while playback is paused. Each run flips its visibility using
	 * titleVisible. startBlink starts the blinking on Paused, and stopBlink stops it and leaves
	 * the text visible.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (titleVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and time once a second while the service is playing. It reposts itself
	 * on whichever view is available and stops reposting as soon as the service no longer reports
	 * playing. A position of -1 shows as the zero time.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setTimeText(TimeUtils.formatTime(trackPosition));
					} else {
						seekBar.setProgress(trackPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					final int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						setTimeText(TimeUtils.formatTime(trackPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// setTimeText has just looked up timeCurrentView, so this post uses the
						// view found there.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text as the title followed by year, artist and album in brackets, each only
	 * if present, then the URI for URL-link items. For example, title "Song", year "1999", no
	 * artist and album "Best" give "Song (1999, Best)". Without a title, the URI alone is used.
	 * The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				final String year = item.year;
				final String artist = item.artist;
				final String album = item.album;
				final boolean hasYear = year != null && year.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;

				if (hasYear || hasArtist || hasAlbum) {
					text += " (";
					if (hasYear) {
						text += year;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasAlbum) {
							text += ", " + album;
						}
					} else {
						if (hasArtist) {
							text += artist;
							if (hasAlbum) {
								text += ", " + album;
							}
						} else if (hasAlbum) {
							text += album;
						}
					}
					text += ")";
				}

				if (item.isUrlLink()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Takes RingtoneManager type constants, not the menu codes 1 to 3. Any other value throws, so
	 * callers must map menu codes first, as setAsRingtone's callers do.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		final int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * ringtoneType is the menu code: 1 for ringtone, 2 for notification and 3 for alarm. It is
	 * stored as pending and also used as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to the right type and position. With
	 * storage permission already granted, the sound is set at once and the pending values are
	 * cleared.
	 */
	private void handleRingtoneRequest(int ringtoneType, int position) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionPosition = position;
		if (ContextCompat.checkSelfPermission(this,
															   Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(Radio19927.this,
																   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																   pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
												   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												   ringtoneType);
			}
		} else {
			// Maps menu codes to RingtoneManager types: 1 gives TYPE_RINGTONE, 2 gives
			// TYPE_NOTIFICATION and 3 gives TYPE_ALARM. Other codes set nothing but still clear
			// the pending state.
			switch (ringtoneType) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager to load Radio19927_playlist.json, passing maxAge in milliseconds.
	 * PlaylistManagerReceiver listens for the resulting LOADED or NOT_LOADED broadcast. onCreate
	 * passes 0 while track info is showing.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.action.LOAD", null, Radio19927.this, Radio19927_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app216467.PlaylistManager.extra.FILENAME", "Radio19927_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app216467.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Track info callbacks can arrive off the main thread, so the dialog work is posted to
	 * uiHandler. The task and pending item are cleared at once, so a cancel arriving later finds
	 * nothing to cancel. The progress dialog is then replaced by the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStats stats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Non-empty stats add the stream's current song under the item title, after a
					// blank line, and build the online status, listener counts and bitrate lines.
					// Artist, album and year are always cleared, so onPrepareDialog hides those
					// rows.
					if (stats != null && stats != StreamStats.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						final String onlineStatus =
								getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = onlineStatus +
											 lineSeparator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
											 lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
											 lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners) +
											 lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewStreamUrl(item.uri);
				}
			});
		}
	}

	/**
	 * The same listener handles OK and Cancel, and callers tell them apart by switching on which.
	 * Dismissing the dialog without a button goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
								   DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener);
		confirmDialogBuilder.setNegativeButton(android.R.string.cancel, buttonListener);
		confirmDialogBuilder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when playing is true and the service holds this list. Otherwise Play shows.
	 * Buttons are looked up on first use, since onCreate may run before the controls exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isPlayingThisPlaylist()) {
			if (playButton == null) {
				playButton = findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewStreamUrl(String streamUrl) {
		return streamUrl != null && !streamUrl.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise the path
	 * comes from the service's cache folder and is checked on disk.
	 */
	private boolean cachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
			   && new File(audioCacheService.getCacheFilePath(filename)).exists();
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the text shown instead of queueing
	 * several toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the request like handleRingtoneRequest, then opens the system screen for changing
	 * system settings for this package with request code 50. onActivityResult resumes the ringtone
	 * flow when that permission was granted. Declining, pressing Cancel or dismissing clears the
	 * stored request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, final int position) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app216467"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		});
	}

	// Moves the new playlist's selection to the track the audio service is currently playing
	private void syncPlaylistSelection(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				final Playlist current = playlist;
				// The activity's current list is compared with the service's field by field. If it
				// matches, the service's current index is already right and is kept, and only the
				// player state is copied.
				boolean samePlaylist = true;
				if (current != servicePlaylist) {
					if (current != null) {
						if (!ObjectUtils.equal(servicePlaylist.title, current.title) || !ObjectUtils.equal(servicePlaylist.id, current.id)
							|| !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
							|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.description, current.description)
							|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
							|| !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.path, current.path)) {
							samePlaylist = false;
						}
					} else {
						samePlaylist = false;
					}
				}
				if (!samePlaylist) {
					// When the new list is not the same list as the service's, the method returns
					// before setPlaylist, so the service keeps playing its own list.
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the item the service is
					// playing. Otherwise the new list is searched for that item, first with equals
					// and then by URI ignoring case. For example, a reloaded list whose items are
					// new objects is still matched by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null && newPlaylist.items != null) {
							final int size = newPlaylist.items.size();
							for (int n = 0; n < size; n++) {
								if (currentItem.equals(newPlaylist.items.get(n))) {
									index = n;
									break;
								}
							}
							if (index == -1 && currentItem.uri != null) {
								for (int n = 0; n < size; n++) {
									if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
										index = n;
										break;
									}
								}
							}
						}
					}
					// An index of -1 or one out of range leaves the new list's stored index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// This also runs when the service has no playlist yet, so the service always receives
			// the new list whenever it is bound.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Stops the blink and forces the time text visible, so a pause that ended on an invisible
	 * phase does not leave the time hidden. Nothing happens until the time view has been looked
	 * up.
	 */
	private void stopBlink() {
		if (blinkHelper != null && timeCurrentView != null) {
			final BlinkHelper helper = blinkHelper;
			helper.handler.removeCallbacks(helper.runnable);
			helper.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkHelper != null) {
			final BlinkHelper helper = blinkHelper;
			// The running flag keeps a second pause broadcast from posting a second blink chain.
			if (!helper.running) {
				helper.handler.postDelayed(helper.runnable, helper.interval);
				helper.running = true;
			}
		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the "REPEAT_MODE" player preference
	 * in that order. A toast shows only when text is given, so menu choices pass null and stay
	 * silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		final SharedPreferences audioPlayerPreferences = getPlayerPreferences();
		if (audioPlayerPreferences != null) {
			final SharedPreferences.Editor editor = audioPlayerPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Updates both the local playlist and the service's playlist object, which may be the same
	 * instance, then stores "PLAYLIST_MODE" in the player preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}

		final SharedPreferences audioPlayerPreferences = getPlayerPreferences();
		if (audioPlayerPreferences != null) {
			final SharedPreferences.Editor editor = audioPlayerPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Each menu item's id is the list position and its group id selects the action, which
	 * onContextItemSelected decodes: 6 for track info, 1 for ringtone, 2 for notification, 3 for
	 * alarm and 4 for share. Ringtone also needs a phone radio. No menu is built for an invalid
	 * position.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		final Playlist actionPlaylist = playlist;

		if (actionPlaylist != null && actionPlaylist.isValidIndex(position)) {
			final AudioItem item = actionPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (hasPhoneService()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio19927_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sAdHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from the write-settings screen. If the permission is now granted and a
	 * request is stored, handleRingtoneRequest continues and may still ask for storage permission.
	 * Otherwise the stored request is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
						handleRingtoneRequest(pendingPermissionRequest, pendingPermissionPosition);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionPosition = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this list before playing, so Play always switches the
					// service to this screen's playlist, starting at its current index, or 0 when
					// there is no list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, Radio19927.this, audioService.getClass());
					final int playingTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev137436.app216467.extra.TRACK_INDEX", playingTrackIndex);
					intent.putExtra("com.mivorio.dev137436.app216467.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Radio19927.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio19927.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list it moves the track itself. Otherwise only the
				// local selection moves and the list redraws, and nothing starts playing.
				if(isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Radio19927.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Radio19927.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.Trigger.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL, including null, toggles back to SEQUENTIAL.
				final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final String repeatStateChangedText;
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing
				// playlist starts from OFF.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						repeatStateChangedText = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, repeatStateChangedText);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						repeatStateChangedText = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, repeatStateChangedText);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						repeatStateChangedText = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, repeatStateChangedText);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the list position and the group id is the action. After a break, control
	 * reaches the final return true, so a known group consumes the click even when its conditions
	 * failed. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();

		if (position != -1) {
			final int opId = item.getGroupId();
			boolean isActiveTrack;
			switch (opId) {
				case 1: // Ringtone
					if (ringtoneEnabled) {
						// System settings must be writable first. Without that, the settings
						// screen is requested, and onActivityResult returns here through
						// handleRingtoneRequest.
						if (canWriteSettings()) {
							handleRingtoneRequest(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;
				case 2: // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleRingtoneRequest(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;
				case 3: // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleRingtoneRequest(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						Intent sendIntent = null;
						int messageId;
						// The item's share text is sent as plain text through the system chooser.
						// A missing playlist or item shows an error toast and starts nothing.
						if (playlist != null) {
							final AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String text = buildNowPlayingText(selectedItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						} else {
							messageId = R.string.error_no_playlist;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
							return true;
						}
					}
					break;
				case 6: // Track info
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							// The item is stored for onPrepareDialog, which starts the info fetch
							// when the progress dialog with id 3 is shown.
							pendingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				case 11: // Download and play
					final PendingIntent autoPlayIntent;
					final int intentId;
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(position);
						// Builds a PLAY intent for this track with the playlist id, manager
						// prefix, optional title and a PendingIntent that reloads the playlist
						// file. That intent is wrapped in a PendingIntent and given to the cache
						// download with autoplay. RequestCodes.next() gives each PendingIntent its
						// own request code, so equal intents do not reuse an earlier
						// PendingIntent.
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							intentId = RequestCodes.next();
							final Playlist actionPlaylist = playlist;
							final String audioTitle = selectedItem.title;
							Intent intent = new Intent("com.mivorio.dev137436.app216467.audio.action.PLAY", null, Radio19927.this, AudioService.class);
							intent.putExtra("com.mivorio.dev137436.app216467.extra.TRACK_INDEX", position);
							intent.putExtra("com.mivorio.dev137436.app216467.extra.PLAYER_TYPE", 3);
							if (actionPlaylist != null) {
								intent.putExtra("com.mivorio.dev137436.app216467.extra.PLAYLIST_ID", actionPlaylist.id);
							}
							intent.putExtra("com.mivorio.dev137436.app216467.extra.PLAYLIST_MANAGER_PREFIX", Radio19927_PlaylistManager.getActionPrefix());
							if (audioTitle != null && !audioTitle.isEmpty()) {
								intent.putExtra("com.mivorio.dev137436.app216467.extra.TITLE", audioTitle);
							}
							final Intent loadIntent =
									Radio19927_PlaylistManager.createLoadIntent(Radio19927.this, "Radio19927_playlist.json");
							intent.putExtra("com.mivorio.dev137436.app216467.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(Radio19927.this, RequestCodes.next(), loadIntent, 0));
							autoPlayIntent = PendingIntent.getService(Radio19927.this, intentId, intent, 0);

							if (autoPlayIntent != null) {
								// With the cache service bound, download is called on it directly.
								// Otherwise the same request is sent as a DOWNLOAD intent carrying
								// the URI, the autoplay flag and the PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
								} else {
									Intent cacheServiceIntent =
											new Intent("com.mivorio.dev137436.app216467.AudioCache.action.DOWNLOAD", null, Radio19927.this.getApplicationContext(),
													   AudioCacheService.class);
									cacheServiceIntent.putExtra("com.mivorio.dev137436.app216467.extra.FROM_URI", selectedItem.uri);
									cacheServiceIntent.putExtra("com.mivorio.dev137436.app216467.extra.AUTOPLAY", true);
									cacheServiceIntent.putExtra("com.mivorio.dev137436.app216467.extra.AUTOPLAY_INTENT", autoPlayIntent);
									Radio19927.this.startService(cacheServiceIntent);
								}
							} else {
								Toast.makeText(Radio19927.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				case 12: // Prefetch
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev137436.app216467.AudioCache.action.DOWNLOAD", null, Radio19927.this.getApplicationContext(),
														   AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app216467.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev137436.app216467.extra.AUTOPLAY", false);
								Radio19927.this.startService(intent);
							}
							return true;
						}
					}
					break;
				case 13: // Cancel download
					if (playlist != null && audioCacheService != null) {
						final AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							final AudioCacheService service = audioCacheService;
							final String uri = selectedItem.uri;
							// A cancel is sent to FileDownloader only for QUEUED or DOWNLOADING
							// entries. It carries the URI, the current time and the cache file
							// name the service is using.
							if (service.cacheMap != null && uri != null && uri.length() > 0) {
								final CacheItem.CacheStatus cacheStatus = service.cacheMap.getStatus(uri);
								if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
									final Intent intent =
											new Intent("com.mivorio.dev137436.app216467.FileDownloader.action.CANCEL", null, service.getApplicationContext(),
													   FileDownloader.class);
									intent.putExtra("com.mivorio.dev137436.app216467.extra.FROM_URI", uri);
									intent.putExtra("com.mivorio.dev137436.app216467.extra.TIMESTAMP", System.currentTimeMillis());
									intent.putExtra("com.mivorio.dev137436.app216467.extra.AUDIO_CACHE_FILENAME", service.currentFile);
									service.startService(intent);
									return true;
								}
							}
						}
					}
					break;
				case 14:
				case 15: // Play
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16: // Toggle playback
					// Pause and stop act only when the position is the current index of the list
					// the service is playing, so a long press on another row does nothing.
					isActiveTrack = audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(position);
					if (isActiveTrack) {
						audioService.playerType = 3;
						audioService.setWakeLockEnabled(false);
						startService(new Intent(audioService.getPauseAction(), null, Radio19927.this, audioService.getClass()));
						return true;
					}
					break;
				case 17: // Stop playback
					isActiveTrack = audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(position);
					if (isActiveTrack) {
						audioService.playerType = 3;
						audioService.setWakeLockEnabled(false);
						startService(new Intent(audioService.getStopAction(), null, Radio19927.this, audioService.getClass()));
						return true;
					}
					break;
				case 18: // Reset progress
					if (audioService != null && playlist != null) {
						isActiveTrack = (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
						boolean update = false;
						// The active track is also rewound in the service. Any item has its saved
						// progress set to 0 in the cache when the cache service is bound, and the
						// list redraws to show it.
						if (isActiveTrack) {
							audioService.playerType = 3;
							audioService.setWakeLockEnabled(false);
							audioService.rewind();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}
							update = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							update = true;
						}

						if (update) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19: // Delete from cache
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(selectedItem.uri);
							} else {
								Intent intent =
										new Intent("com.mivorio.dev137436.app216467.AudioCache.action.DELETE", null, getApplicationContext(),
												   AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app216467.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio19927_activity_title);

		// Replaces the controls ViewStub with radio_controls. Setting NO_ID keeps the id from the
		// inflated layout's own root view.
		ViewStub controls = findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(ViewStub.NO_ID);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Buttons
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Main List View
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelResId == -1) {
			appLabelResId = AppLabel.getLabelResId(this);
		}

		// True when the saved state had the info dialog showing or an info fetch still pending. In
		// either case the playlist load below gets a max age of 0.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is already loading, no second load starts, and its broadcast delivers
		// the playlist later. A fresh start then only records whether the list can be expanded,
		// and shows the spinner if it is expanding.
		if (!Radio19927_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While track info is showing or pending, 0 is passed instead of one day.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? Radio19927_PlaylistManager.DEFAULT_EXPIRATION_MSEC : 0L);
			} else {
				// Build the playlist directly from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio19927/radio_playlist_216467_137436_19927";
				expander.state = Playlist.PlaylistExpander.State.RUNNING;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Radio19927_track_files);
				String[] titles = resources.getStringArray(R.array.Radio19927_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Radio19927_track_descriptions);
				String[] types = resources.getStringArray(R.array.Radio19927_track_types);
				expander.items = null;
				expander.state = Playlist.PlaylistExpander.State.RUNNING;
				boolean cancelled = false;
				// The four resource arrays must have the same length. Otherwise items stays null
				// and the playlist is built without items. For example, five files and four titles
				// give no items.
				if (files != null && titles != null && descriptions != null && types != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == types.length) {
					expander.items = new ArrayList<>(files.length);
					for (int index = 0; index < files.length; index++) {
						if (expander.state == Playlist.PlaylistExpander.State.CANCELLED) {
							cancelled = true;
							break;
						}
						// Each type string must be an exact AudioItem.Type name, or valueOf throws
						// while the activity is being created.
						AudioItem.Type type = AudioItem.Type.valueOf(types[index]);
						AudioItem.Builder builder = new AudioItem.Builder();
						builder.uri = files[index];
						builder.title = titles[index];
						builder.description = descriptions[index];
						builder.type = type;
						expander.items.add(builder.build());
					}
				}
				if (!cancelled) {
					expander.timestamp = System.currentTimeMillis();
					expander.state = Playlist.PlaylistExpander.State.DONE;
				}
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				// refreshPlaylistView creates the adapter for this list and runs any pending
				// auto-play if the service is already connected.
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);

				needRefreshAction = playlistExpandable;
			}
			if (Radio19927_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means no swatch color is known yet, so the text color is taken from the toolbar
		// theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The progress dialog is shown while track info is fetched. Cancelling it aborts the
			// running task and removes the dialog, so the next request builds a new one.
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action stays in the menu only when shareIconShown is set, and is then always
		// shown as an icon.
		if (shareIconShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for an expandable playlist. A spinner requested before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled so its callbacks do not post dialog work for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean handled = true;
		switch (itemId) {
			case R.id.refresh:
				// Refresh first saves the scroll position, then starts a new expansion from
				// resources, which shows the spinner until EXPANDED or ERROR arrives.
				savePlaylistState();
				loadPlaylistFromResources();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String text = "";
				String linkToTrack = "";
				// With a current track in the service, its now-playing text is used unless it is
				// the "no track" string, and a URL-link item adds its URI. Otherwise the list's
				// current item is used. An empty result falls back to the app label.
				if (audioService != null && audioService.hasCurrentTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					boolean isUrlLink = currentItem != null && currentItem.isUrlLink();
					if (isUrlLink) {
						if (text.length() > 0) {
							text += " ";
						}
						linkToTrack = currentItem.uri;
						text += linkToTrack;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio19927.this, audioService.getClass()));
				}
				break;
			case R.id.repeat_mode_all:
				// Repeat choices need a playlist. Without one they go to the superclass instead.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the first fully visible row and the playback selection, which refreshPlaylistView
		// reads back as "listIndex".
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Each section's heading, divider and text are shown or hidden together, depending
				// on whether that field is non-empty. The stored scroll position is applied in a
				// post, after the text is laid out.
				if (showingTrackInfo && trackInfoView != null) {
					{
						TextView textView = trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
																				: getString(R.string.track_has_no_title));
						}
					}
					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistDiv = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistDiv != null) {
							artistDiv.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistDiv != null) {
							artistDiv.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumDiv = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumDiv != null) {
							albumDiv.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumDiv != null) {
							albumDiv.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearDiv = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearDiv != null) {
							yearDiv.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearDiv != null) {
							yearDiv.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDiv = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastDiv != null) {
							shoutcastDiv.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastDiv != null) {
							shoutcastDiv.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDiv = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionDiv != null) {
							descriptionDiv.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionDiv != null) {
							descriptionDiv.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live streams are fetched with StreamTrackInfoTask, unless that URL already
					// failed, in which case empty stats are shown at once. A failure records the
					// URL in lastBadHtml and still shows the dialog, without stats.
					if (item.type.isLiveStream()) {
						// internet stream info
						String streamUrl = item.uri;
						if (isNewStreamUrl(streamUrl)) {
							pendingTrackInfoItem = item;
							StreamTrackInfoTask.Events events = new StreamTrackInfoTask.Events() {
								@Override
								public final void onGetTrackInfoSucceed(String logoFilePath, String title, String album, String artist,
																  String year, String description, StreamStats stats) {
									showTrackInfo(item, stats);
								}

								@Override
								public final void onGetTrackInfoFail(int errorReason, String streamUrl) {
									lastBadHtml = streamUrl;
									showTrackInfo(item, null);
								}
							};
							StreamTrackInfoTask task = new StreamTrackInfoTask(events);
							trackInfoTask = task;
							task.execute(streamUrl);
						} else {
							// no metadata wanted
							showTrackInfo(item, StreamStats.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						final TrackInfoTask.Events events = new TrackInfoTask.Events() {
							@Override
							public final void onGetTrackInfoSucceed(String logoFilePath, String title, String album, String artist,
																	String year, String description) {
								showTrackInfo(item, null);
							}

							@Override
							public final void onGetTrackInfoFail(int errorReason, String pageUrl) {
								showTrackInfo(item, null);
							}
						};

						// Asset items are read through an asset file descriptor under the playlist
						// folder. For example, folder "radio" and URI "a.mp3" open "radio/a.mp3".
						// Other items are fetched by URL.
						if (item.isAsset()) {
							LocalTrackInfoTask task = new LocalTrackInfoTask(events);
							trackInfoTask = task;
							try {
								String assetName = item.uri;
								final String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}

								task.execute(getAssets().openFd(assetName));
							} catch (IOException e) {
								e.printStackTrace();
								// could not find file asset for local audio item
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							UrlTrackInfoTask task = new UrlTrackInfoTask(events);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed in a post.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Request codes 1 to 3 are the menu codes stored by handleRingtoneRequest. The sound
			// is set for the stored position only when permission was granted.
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The stored request is cleared after every result, including denial and codes handled by
		// the superclass.
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// The manager's last status decides the reload. EXPANDED means expand again. SAVED means
		// load the file, treating it as fresh for up to one day.
		if (playlistExpandable) {
			AdManager.reset();
			final PlaylistManagerStatus loadStatus = Radio19927_PlaylistManager.readStatus(this);

			if (loadStatus == PlaylistManagerStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (loadStatus == PlaylistManagerStatus.SAVED) {
				loadPlaylist(Radio19927_PlaylistManager.DEFAULT_EXPIRATION_MSEC);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// These keys mirror what onCreate reads. The dialog's scroll position is read from the
		// live view only while the dialog is showing. Otherwise the last stored value is saved.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested blocks a second bind in the gap between bindService and
		// onServiceConnected. onStop clears both flags after unbinding.
		if (!serviceBound && (!serviceBindRequested)) {
			serviceBindRequested = true;

			Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app216467.audio.action.START", null, Radio19927.this, AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev137436.app216467.extra.PLAYER_TYPE", 3);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			// Started as well as bound, so downloads go on after this screen unbinds.
			startService(new Intent("com.mivorio.dev137436.app216467.AudioCache.action.START", null, this, AudioCacheService.class));
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when missing. onStop unregisters them and sets them to
		// null, so every start registers a fresh set.
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app216467.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app216467.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app216467.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app216467.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app216467.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app216467.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app216467.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app216467.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// This does nothing until the audio service is connected and holds this list.
		// onServiceConnected repeats it then.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Radio19927_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancels the sync so it does not go on reading services that are about to be unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// updatePlaybackUi sets the title only while trackTitleView is null, so clearing it makes
		// the next start fetch the title from the service again. seekBar is looked up again when
		// next needed.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 keeps the controls' current background. The text color is applied in
		// either case.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			final LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyToolbarTheme(int textColor) {
		// When the theme has no toolbar theme attribute, toolbarColorRaw keeps its previous value.
		// Play, pause, stop, the title and the time are all tinted with the raw color.
		if (textColor == -1) {
			final int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				toolbarColorRaw = textColor;
			}
		} else {
			toolbarColorRaw = textColor;
		}
		textColor = toolbarColorRaw;
		toolbarColorAdjusted = textColor;
		final int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			textColor = ThemeUtils.getAdjustedColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
			toolbarColorAdjusted = textColor;
		}

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarColorRaw, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarColorRaw, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(toolbarColorRaw);
		}
		TextView timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(toolbarColorRaw);
		}
		ImageView stopIcon = findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(toolbarColorRaw, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Takes a RingtoneManager type. It needs mounted external storage, a playlist, a valid
	 * position and an item that is not a live stream. The ringtone type also needs a phone radio.
	 * Each failed check shows its own toast. Otherwise SetRingtoneService gets the item, folder
	 * and type.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev137436.app216467.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.mivorio.dev137436.app216467.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev137436.app216467.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
									   Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String timeText) {
		// The time view is looked up on first use and cached, since the controls are inflated from
		// a stub.
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the view is missing, so the title survives recreation
		// through the saved state.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is looked up through the adapter's playlist. Without an item or a connected
		// service nothing plays, even though the local index has already moved.
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setWakeLockEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio19927.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app216467.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi set the title again from the
			// service.
			trackTitleView = null;
			// If the service is not bound, it is bound with the play intent, and
			// onServiceConnected then updates the controls. Otherwise the controls update at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Runs CacheSyncTask anew, cancelling one still running.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// doInBackground reads the playlist and services through this field, so it must be set
		// before execute.
		cacheSyncTask.activity = Radio19927.this;
		cacheSyncTask.execute();
	}

	private void loadPlaylistFromResources() {
		Intent intent = new Intent("com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.action.EXPAND", null, getApplicationContext(),
								   Radio19927_PlaylistManager.class);
		// A playlist without items is registered with the manager before the EXPAND starts, and
		// the resource array ids are passed so the manager builds the items and then saves the
		// file.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio19927/radio_playlist_216467_137436_19927";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio19927_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev137436.app216467.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19927_track_files);
		intent.putExtra("com.mivorio.dev137436.app216467.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19927_track_titles);
		intent.putExtra("com.mivorio.dev137436.app216467.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19927_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app216467.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19927_track_types);
		intent.putExtra("com.mivorio.dev137436.app216467.PlaylistManager.extra.FILENAME", "Radio19927_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app216467.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshAction();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The adapter is created on first call and only given the new list afterwards, so
			// listeners and scroll state survive reloads.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is private to this activity and holds "listIndex", which
		// savePlaylistState writes.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Restores the row saved by savePlaylistState, or the first row when nothing was
			// saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean alreadyPlaying = playlist.isSameList(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or is paused on another list.
				// For example, a service paused on this same list is left paused, and the request
				// is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				final boolean alreadyPlaying = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev137436.app216467.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		// The current playlist's mode wins. Without a playlist the service's mode is used, and
		// with neither, SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, with -1 from an empty list becoming 0. The
			// player state and current track are stored only when a playlist exists.
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == -1) {
				currentIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds the same list, whether it is playing, paused or stopped.
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.action.SAVE", null, this, Radio19927_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app216467.PlaylistManager.extra.FILENAME", "Radio19927_playlist.json");
		// The manager saves whatever list is registered as current, so this playlist is registered
		// first.
		Radio19927_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean canWriteSettings() {
		final boolean canWrite;
		// Below API 23, system settings are writable without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only a device reporting
		// PHONE_TYPE_NONE is refused the ringtone option.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshAction() {
		// Without the menu item, the request is recorded and onCreateOptionsMenu shows the spinner
		// later.
		if (refreshMenuItem == null) {
			refreshAnimating = true;
		} else {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimating = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshAnimating = false;
	}

	private void updatePlaybackUi() {
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}

		// The title comes from the service only while the title view field is null. The time shows
		// the service position, and the once-a-second updater is posted while the service plays.
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			final int trackPosition = audioService.getPosition();
			final String timeText;
			if (trackPosition != -1) {
				timeText = TimeUtils.formatTime(trackPosition);
			} else {
				timeText = "0:00";
			}
			setTimeText(timeText);
			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, which the adapter can report for a row no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

}
