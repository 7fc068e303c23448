/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome by
 * local broadcast. onHandleIntent picks the work from the intent action: LOAD reads a file through
 * a FileTask and checks its age, EXPAND builds a new playlist from the current one plus
 * string-array resources through an Expander, and SAVE writes the current playlist through a
 * FileTask. The result of a successful LOAD or EXPAND is kept in the static currentPlaylist, which
 * later EXPAND and SAVE requests work on. Each stage goes through setStatus into a field and into
 * private shared preferences, so readStatus, isLoading, isSaving and isExpanding can query it from
 * any Context without binding to the service. CANCEL is handled in onStartCommand, which runs on
 * the main thread while a request may still be running, by setting the volatile fields that the
 * worker checks.
 */
package com.mivorio.dev137436.app216467;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app216467.Playlist.Expander;
import com.mivorio.dev137436.app216467.Playlist.FileTask;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev137436.app216467.PlaylistManagerStatus.*;

public class Radio19927_PlaylistManager extends IntentService {


	/**
	 * The name passed to super names the worker thread that IntentService runs onHandleIntent on.
	 */
	public Radio19927_PlaylistManager() {
		super("Radio19927_PlaylistManager");
	}
	




	/**
	 * Builds an explicit LOAD intent for this service with a max age of 0; loadPlaylist only
	 * checks age when the limit is above 0, so a file loaded this way is never reported as STALE.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null,c, Radio19927_PlaylistManager.class );
		i.putExtra(PLAYLIST_MANAGER_FILENAME,filename);
		i.putExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS,0L);

		return i;
	}

	/**
	 * Reads the file synchronously into a new FileTask kept in fileLoader, so that onStartCommand
	 * and onDestroy can cancel it. Returns the playlist only when the read was not cancelled, did
	 * not end in ERROR and is fresh enough; AudioService is told of it before returning. A missing
	 * file sets NOT_FOUND and other IO failures set ERROR_LOADING; a cancelled or ERROR read
	 * returns null and leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename,long expirationMsec) {
		Playlist pl=null;

		fileLoader = new FileTask();
		if (fileLoader != null) {
			try {
				// Taken before the read, so the age is measured from when the load started.
				long lastStart = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && fileLoader.state != FileTask.State.ERROR) {
					long age = lastStart - fileLoader.timestamp;
					// With the default limit of 86,400,000 ms and a file stamped two days before
					// lastStart, age is 172,800,000 and the file is STALE. A negative age, a stamp
					// later than the load start, is also STALE.
					if ((expirationMsec > 0) && ((age < 0) || (age > expirationMsec))) {
						setStatus(STALE);
					} else {
						pl = new Playlist(fileLoader,this,(byte) 0);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException fe) {
				setStatus(NOT_FOUND);
			} catch(IOException ioe) {
                ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return pl;

    }

    /**
     * Returns the status last persisted by setStatus, or UNKNOWN if none was ever written. The
     * stored text must be a constant name, since valueOf throws for any other string.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper ctxw) {
        PlaylistManagerStatus rslt = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = ctxw.getSharedPreferences(Radio19927_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Radio19927_PlaylistManager.PLAYLIST_MANAGER_PREFS_STATUS)) {
                String statusStr = prefs.getString(Radio19927_PlaylistManager.PLAYLIST_MANAGER_PREFS_STATUS, PlaylistManagerStatus.UNKNOWN.name());
                rslt = PlaylistManagerStatus.valueOf(statusStr);
            }
        }
        return rslt;
    }

	/**
	 * Prefix of the action strings, and through PLAYLIST_MANAGER_BROADCAST_BASE also of every
	 * broadcast action.
	 */
	static final String PLAYLIST_MANAGER_ACTION_BASE = "com.mivorio.dev137436.app216467.Radio19927.PlaylistManager.";
	static final String PLAYLIST_MANAGER_EXTRA_BASE = "com.mivorio.dev137436.app216467.PlaylistManager.extra.";
	/**
	 * Preferences file shared by setStatus, which writes it, and readStatus, which reads it; both
	 * must use this same name.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev137436.app216467.Radio19927.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_STATUS="STATUS";

	/**
	 * Prefix of the broadcasts sent by the playlist manager
	 */
	protected final static String PLAYLIST_MANAGER_BROADCAST_BASE = PLAYLIST_MANAGER_ACTION_BASE + "broadcast.";

	/**
	 * Returns the playlist from the last successful LOAD or EXPAND, or whatever setCurrentPlaylist
	 * last stored; null until one of these happens.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_BASE;
	}
	
	/**
	 * Broadcasts an expanded playlist, contains a playlist id extra
	 */
	protected final static String PLAYLIST_MANAGER_BROADCAST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_EXPANDED";
	/**
	 * LOADED carries the filename and playlist id extras.
	 */
	protected final static String PLAYLIST_MANAGER_BROADCAST_LOADED = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_LOADED";
	protected final static String PLAYLIST_MANAGER_BROADCAST_SAVED = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_SAVED";
	/**
	 * ERROR carries the status name, plus the filename and playlist id when they are known.
	 */
	protected final static String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_BASE + "ERROR";
	/**
	 * NOT_LOADED carries the status name and filename, so receivers can tell why the load failed.
	 */
	protected final static String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";



	
	/**
	 * Static, so it outlives each service instance within the process. EXPAND reads it as input,
	 * and LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread and the lifecycle callbacks onStartCommand and onDestroy
	 * all read or write these fields.
	 */
	private volatile FileTask fileLoader;
	private volatile Expander expander;
	/**
	 * Set by CANCEL and never reset in this class, so every later LOAD or EXPAND handled by the
	 * same instance ends as cancelled; SAVE does not check it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of what setStatus persists; the ERROR and NOT_LOADED broadcasts send its
	 * name.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before the first onHandleIntent call; every broadcast sent by this service uses
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }	

    /**
     * While the service is being destroyed, a pending or running load is marked CANCELLED unless
     * the status is SAVING, so an in-progress write is left to finish. The expander is cancelled
     * whatever the status is.
     */
    @Override
    public void onDestroy() {

        // Cancel pending or running work; the file task is left alone while saving
        if (status != SAVING) {
            if (fileLoader != null) {
                if (fileLoader.state == FileTask.State.PENDING || fileLoader.state == FileTask.State.RUNNING) {
                    fileLoader.state = FileTask.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.state == Expander.State.PENDING || expander.state == Expander.State.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
	
	/**
	 * Runs on the worker thread one intent at a time. Each branch sets its status first, so
	 * isLoading and the similar helpers report the work while it runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				long expirationMsec = intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS,DEFAULT_EXPIRATION_MSEC);

				if ((filename == null) || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					Playlist pl = loadPlaylist(filename,expirationMsec);
					// Cancellation is checked after the load and wins over a loaded playlist,
					// which then does not replace currentPlaylist even though loadPlaylist may
					// already have passed it to AudioService.
					if (cancelled ||
							(fileLoader != null && fileLoader.isCancelled()) ||
							(expander != null && expander.isCancelled())
							) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (pl != null){

						if (pl != null) {
							// Success
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = pl;
                            // Add extra info to the intent
                            broadcast.putExtra(PLAYLIST_MANAGER_FILENAME,filename);
                            broadcast.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID,pl.id);
                            broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// failure
						Intent broadcast = new Intent();
						// Reached when nothing was cancelled but no playlist came back. The status
						// extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the file task ended in ERROR without an exception.
						broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(PLAYLIST_MANAGER_STATUS,status.name());
						broadcast.putExtra(PLAYLIST_MANAGER_FILENAME,filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if(PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);

				// A local copy, so the expansion works on one playlist even if setCurrentPlaylist
				// changes the field meanwhile.
				Playlist in = currentPlaylist;
				Playlist out = null;
				if (in != null) {
					String idpl = in.id;
					// Any missing id defaults to 0, which is not a valid resource id, so all four
					// array extras are needed for getStringArray to succeed.
					int filesArrayId = intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID,0);
					int titlesArrayId = intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID,0);
					int descriptionsArrayId = intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID,0);
					int trackTypeArrayId = intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
					String toFilename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(toFilename) && intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);
	
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null,in.id);
					} else if (in != null) {
						Resources r = getResources();
						if (r != null) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Expander(in.id, in.title);
							if (expander != null) {
								String files[] = r.getStringArray(filesArrayId);
								String titles[] = r.getStringArray(titlesArrayId);
								String description[] = r.getStringArray(descriptionsArrayId);
                                String types[] = r.getStringArray(trackTypeArrayId);
                                // Copies the metadata of the input playlist onto the Expander; the
                                // id and title already went to its constructor.
                                expander.subtitle = in.subtitle;
                                expander.author = in.author;
                                expander.artwork = in.artwork;
                                expander.genre = in.genre;
                                out = expander.expand(files, titles, description,types).build();
							}
						}
					}
	
					// A cancelled expander wins over any result, and the partial output is
					// dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null,idpl);
					} else if (out != null) {
						// Success
						setStatus(EXPANDED);
                        // AudioService gets the expanded playlist before the EXPANDED broadcast
                        // goes out.
                        AudioService.onPlaylistExpanded(out);
						if (out != null) {
							// Success
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so receivers of EXPANDED see the expanded
							// playlist through getCurrentPlaylist.
							currentPlaylist = out;
							broadcast.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID,out.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs on this same thread after the broadcast, so the final
						// persisted status is SAVED or ERROR_SAVING, not EXPANDED.
						if (save) {
							// Synchronous call
							savePlaylist(out,toFilename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null,idpl);
					}
				} else {
					// There is no current playlist to expand, so the error carries no playlist id.
					setStatus(ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if(PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
				// Saves whatever currentPlaylist holds now; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_FILENAME));
			} else if(PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}

	}
	
	/**
	 * Writes the playlist synchronously to an app-private file, replacing any existing one,
	 * through a FileTask whose state goes from RUNNING to DONE or ERROR. The SAVING status keeps
	 * onDestroy from cancelling this task. An IOException from opening, writing, flushing or
	 * closing reaches the outer catch, which reports ERROR_SAVING; SAVED is sent only after the
	 * stream has closed.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			// Synchronous call to save
			if (playlist != null) {
                setStatus(SAVING);
				fileLoader = new FileTask(playlist);
				if (fileLoader != null) {
					try {
						fileLoader.state = FileTask.State.RUNNING;
						DataOutputStream os=null;
						try {
							 os= new DataOutputStream(new BufferedOutputStream(
									 openFileOutput(filename, Context.MODE_PRIVATE)));
							fileLoader.write(os);
							fileLoader.state = FileTask.State.DONE;
						} catch (IOException ioe) {
							fileLoader.state = FileTask.State.ERROR;
							// The inner catch only records the task state; rethrowing lets the
							// outer catch set the status and broadcast the error.
							throw ioe;
						} finally {
							if (os != null) {
								// close sits in a finally, so the file is closed even if flush
								// throws.
								try {
									os.flush();
								} finally {
									os.close();
								}
							}
						}
	                    setStatus(SAVED);
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(PLAYLIST_MANAGER_FILENAME,filename);
						broadcastManager.sendBroadcast(broadcast);
					} catch (IOException ioe) {
						ioe.printStackTrace();
						setStatus(ERROR_SAVING);
						broadcastError(filename,null);
					}
				}
			}
		}

	}

	/**
	 * Updates the field and persists the constant name with commit, which writes synchronously, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistManagerStatus s) {
		status = s;
		// Save to shared preferences
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PLAYLIST_MANAGER_PREFS_STATUS,s.name());
				e.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PLAYLIST_MANAGER_STATUS,status.name());
		if (filename != null) {
			broadcast.putExtra(PLAYLIST_MANAGER_FILENAME,filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID,playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Counts EXPANDING as loading too; the value is the persisted status, not a live check of the
	 * service.
	 */
	static boolean isLoading(ContextWrapper ctxt) {
		PlaylistManagerStatus status = readStatus(ctxt);
		return status == LOADING || status == EXPANDING;
	}

    /**
     * EXPANDING also counts as saving, because an expansion can save its result when it ends.
     */
    static boolean isSaving(ContextWrapper ctxt) {
        PlaylistManagerStatus status = readStatus(ctxt);
        return status == SAVING || status == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        return readStatus(ctxt) == EXPANDING;
    }

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

    /**
     * Runs on the main thread before super queues the intent for the worker, so a CANCEL takes
     * effect while a long load or expand is still running. The CANCEL intent is still queued and
     * reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Handle cancel here, as onHandleIntent()
            // won't be called until it returns
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = FileTask.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, the value used when a LOAD intent has no max-age extra.
	 */
	static final long DEFAULT_EXPIRATION_MSEC=1000L * 60L * 60L * 24L; // One day
	/**
	 * Time in msec after which a cached playlist is considered obsolete
	 * <span>Default: one day</span>
	 */
	protected final static String PLAYLIST_MANAGER_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_BASE + "MAX_AGE_MILLISECS";

	/**
	 * Load a playlist from a file
	 * <p/>
	 * Extra: PLAYLIST_MANAGER_FILENAME
	 */

	protected final static String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_BASE + "action.LOAD";

	/**
	 * Status sent with error and not-loaded broadcasts
	 */
	static protected final String PLAYLIST_MANAGER_STATUS = PLAYLIST_MANAGER_EXTRA_BASE + "STATUS";
	/**
	 * Source file for LOAD, target file for SAVE and for saving after EXPAND, and echoed in the
	 * LOADED, SAVED, NOT_LOADED and ERROR broadcasts.
	 */
	protected final static String PLAYLIST_MANAGER_FILENAME = PLAYLIST_MANAGER_EXTRA_BASE + "FILENAME";
	/**
	 * Save the playlist to a file
	 * <p/>
	 * Extra: PLAYLIST_MANAGER_FILENAME
	 */
	protected final static String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_BASE + "action.SAVE";
	/**
	 * Cancel loading or expanding a playlist and stop the service
	 */
	protected final static String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_BASE + "action.CANCEL";
	/**
	 * Expand the current playlist with the contents of string array resources
	 * <p/>
	 * Extras:
	 * PLAYLIST_MANAGER_FILES_RES_ID
	 * PLAYLIST_MANAGER_TITLES_RES_ID
	 * PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID
	 * PLAYLIST_MANAGER_TRACK_TYPES_RES_ID
	 * Optional extras:
	 * PLAYLIST_MANAGER_FILENAME and PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING (to save the result of the expansion)
	 */
	protected final static String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_BASE + "action.EXPAND";
	protected final static String PLAYLIST_MANAGER_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_BASE + "FILES_RES_ID";
	protected final static String PLAYLIST_MANAGER_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_BASE + "TITLES_RES_ID";
	protected final static String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    protected final static String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_BASE + "TRACK_TYPES_RES_ID";

	/**
	 * When expanding a playlist, the result is saved if this extra is true
	 * and the filename extra is not an empty string.
	 */
	protected final static String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	/**
	 * Sent with the LOADED and EXPANDED broadcasts, and with ERROR when an id is known.
	 */
	protected final static String PLAYLIST_MANAGER_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_BASE + "PLAYLIST_ID";
}
