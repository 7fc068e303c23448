/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time, starts
 * downloads into it, and has helper services save and load that map, talking to them by local
 * broadcast. Work goes out as intents to the downloader, saver, loader and updater services. Their
 * results come back through four receivers registered in onCreate, which update item status and
 * rebroadcast the service's own AudioCache events. A static registry lets maps be found by file
 * name. A download counter holds the service in the foreground until it drops to zero, and at that
 * point the cache is saved if lastChangeMillis is newer than lastSaveMillis.
 */
package com.mivorio.dev137436.app216467;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most per-key calls hand off to cacheMap and return a fixed fallback (false, empty string,
 * CacheItem.empty()) when it is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * A null map removes the entry and a filename that is null or empty is ignored, so a name can
     * never map to null. The registry is static, so every instance of the service in the process
     * shares it. It is created lazily on the first put.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Null until the first putCacheMap, and getCacheMap returns null while it is; keys are cache
     * file names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The empty string means no cache file has been chosen. Downloads are tagged with this name,
     * and it is compared with each result's AUDIO_CACHE_FILENAME extra to tell whether the result
     * belongs to the map now in memory.
     */
    String currentFile = "";

    /**
     * lastChangeMillis is stamped by statusCallback and on each handled load; lastSaveMillis only
     * by SAVED. Example: change at 1000, save starts at 1200, change at 1300, SAVED at 1500 leaves
     * lastSaveMillis at 1200, so 1300 > 1200 and the cache still counts as unsaved.
     */
    private long lastChangeMillis, lastSaveMillis;
    /**
     * When the save in flight started. A change made while it runs may not be in the file, so
     * SAVED moves lastSaveMillis only up to here.
     */
    private long saveStartMillis;
    /**
     * Held so onDestroy can unregister the very instance it registered; null means not registered.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheSaverReceiver saverReceiver;
    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheLoaderReceiver loaderReceiver;
    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Switches the service to the named cache file. If no map is registered under the name, a new
     * empty map is registered and a load is started; its contents arrive later through the LOADED
     * broadcast. Otherwise the registered map is reused, and its listeners are rebound to this
     * service first. With merge set, entries in the current in-memory map are folded into it
     * before it replaces cacheMap.
     */
    void setCurrentFile(String filename, boolean merge) {
        // Looks up the registry, not the in-memory map, so a name seen before reuses its map
        // instead of loading again.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            // Built before it is registered so its status changes already mark the cache changed
            // and are broadcast.
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = statusCallback;
            // Registered before the load starts, so a second call for the same name finds this map
            // and does not start a second load.
            putCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            // The registry is static, so a map found here may still carry listeners of another
            // service instance; they are replaced before any merge can fire status changes.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusCallback;
            if (merge) {
                // Merging a map into itself is skipped, and with no in-memory map there is nothing
                // to fold in.
                if (this.cacheMap != null && cacheMap != this.cacheMap) {
                    cacheMap.merge(this.cacheMap);
                }
            }
            this.cacheMap = cacheMap;
        }
        // Set only after cacheMap is replaced, so download results compared against currentFile
        // never see the new name with the old map.
        currentFile = filename;
    }

    /**
     * Turns a map-driven delete result into a DELETED broadcast, or into an ERROR broadcast
     * carrying the path. Declared before cacheMap because field initializers run in text order and
     * cacheMap's constructor receives it.
     */
    private AudioCacheMap.DeleteListener deleteListener = (filename, path, result) -> {
        if (result) {
            AudioCacheService.this.broadcastDeleted(filename, path);
        } else {
            AudioCacheService.this.broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * statusCallback is declared further down, so this first map has no status listener yet;
     * onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Runs when the download count reaches zero and in onDestroy. When nothing changed since the
     * last SAVED, no saver is started.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Writes the flag "notfound_" plus the name into the private preferences file of the same name
     * as this class, and nothing in this class reads it back. Null or empty names write nothing.
     * apply() queues the write and does not wait for it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the save in flight. It is empty once reset in onCreate and after any saver result
     * for that name. startSaver and closeFile compare against it, and the saver receiver ignores
     * results for other names.
     */
    private String pendingSaveFile;

    /**
     * A second save of the same name is refused while the first is in flight. The map goes into
     * the registry under that name and only the name travels in the intent. The start time is
     * stamped before the service starts, so changes from here on count as unsaved after SAVED.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(pendingSaveFile)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.mivorio.dev137436.app216467.extra.FILENAME", filename);
            pendingSaveFile = filename;
            saveStartMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty name and before anything was registered, and otherwise
     * returns whatever the registry holds.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as a save's start counts as saved.
     */
    private boolean hasUnsavedChanges() {
        // Both stamps start at 0, so a fresh service with no status change yet never starts a
        // save.
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Optional extra listener, called after the broadcast for each status change; null means none.
     */
    private CacheController.StatusListener statusListener;

    /**
     * Every status change made through the map marks the cache changed by stamping the time. The
     * change is then broadcast as STATUS_CHANGE with the enum's name and the item key.
     */
    private CacheController.StatusListener statusCallback = (key, status) -> {
        // Stamped first, so even a change whose broadcast or listener fails still counts as
        // unsaved.
        lastChangeMillis = System.currentTimeMillis();
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev137436.app216467.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev137436.app216467.extra.STATUS", status.name());
        statusIntent.putExtra("com.mivorio.dev137436.app216467.extra.FILE", key);
        AudioCacheService.this.broadcastManager.sendBroadcast(statusIntent);
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Name of a load to start once the save in flight ends. The saver receiver starts it on any
     * outcome and startLoader clears it when that name is loaded.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String queuedLoadFile = "";

    /**
     * Name of the load in flight. startLoader will not start the same name twice while it is set,
     * and the loader receiver only reports CANCELLED, FILE_NOT_FOUND and ERROR for this name.
     */
    private String loadingFile;

    /**
     * Built once and then reused, so the progress updates and the foreground start change the same
     * builder. Its channel id matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Downloads that keep the service in the foreground. Every decrement path clamps it at zero
     * and, on reaching zero, saves changes and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download started here or reported as downloading. Emptied sets are set back to
     * null, so null means none.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;

    /**
     * A set, so adding a URI twice keeps one entry, and one result removes it.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Null-safe on both the set and the URL, so callers need no checks.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no key or text is known.
     */
    final void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev137436.app216467.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev137436.app216467.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Error for one key, where key is an item URI or a cache file name depending on the caller.
     */
    final void broadcastErrorMessage(String key, String msg) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev137436.app216467.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev137436.app216467.extra.ERROR_MESSAGE", msg);
        errorIntent.putExtra("com.mivorio.dev137436.app216467.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Used both for finished downloads here and for those the updater recorded in another cache
     * file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev137436.app216467.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.mivorio.dev137436.app216467.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.mivorio.dev137436.app216467.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Used for cancelled saves and loads; the extra names a cache file, not an item.
     */
    final void broadcastCancelled(String filename) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev137436.app216467.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.mivorio.dev137436.app216467.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sent after a load or a merge was applied to the map in memory.
     */
    final void broadcastLoaded(String filename) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev137436.app216467.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev137436.app216467.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Same extras as DOWNLOADED, so listeners can treat both alike.
     */
    final void broadcastDeleted(String fromUri, String filePath) {
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.mivorio.dev137436.app216467.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.mivorio.dev137436.app216467.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.mivorio.dev137436.app216467.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * The file of that name in the cache map's directory.
     */
    final String getCacheFilePath(String filename) {
        // After onDestroy cacheMap is null, so the directory of the shared EMPTY_MAP is used
        // instead.
        return new File((cacheMap != null ? cacheMap : AudioCacheMap.EMPTY_MAP).getDirectory(), filename).getPath();
    }

    /**
     * Lets go of the map registered under name. A map whose save is still in flight stays
     * registered, since the saver reads it from there.
     */
    final void closeFile(String name) {
        // A null name is ignored, and the name of a save in flight is not released.
        if (name != null && !name.equals(pendingSaveFile)) {
            putCacheMap(name, null);
        }
    }

    /**
     * Saves the map in memory under the given name, whichever file it was loaded from; a blank
     * name starts nothing.
     */
    final void saveToCache(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * No-op after onDestroy; otherwise the map's status listener is notified as with any change.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Goes through the map, so statusCallback stamps the change and broadcasts it.
     */
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached, or its download was started,
     * and false when nothing could start. The foreground slot is taken before the checks and given
     * back on each path that starts no download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        // Already in progress: returns early, so the counter and notification are not touched
        // twice for one URI.
        if (isPending(fromUri)) {
            return true;
        }
        // Clears any file name left in the shared builder by earlier progress updates.
        final Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        // Same notification id as the progress updates, so they replace this notification instead
        // of adding one.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry counts only if its file still exists on disk. An entry whose file is
            // gone falls through to a new download.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                final String toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    final Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.mivorio.dev137436.app216467.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.mivorio.dev137436.app216467.extra.FROM_URI", fromUri);
                    cachedIntent.putExtra("com.mivorio.dev137436.app216467.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(cachedIntent);
                    // No download started, so release the foreground slot taken above
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // Without storage nothing is queued and the method falls to the release path below.
            if (StorageUtils.isStorageAvailable()) {
                // Set before the intent goes out, and through statusCallback it also marks the
                // cache changed.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // The result is ignored; a directory that already exists is fine.
                new File(cacheMap.getDirectory()).mkdirs();
                // A new file name is made for each download and stored before the path is read.
                // This is the path a late CANCELLED report is checked against.
                final String fileName = cacheMap.generateFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev137436.app216467.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev137436.app216467.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev137436.app216467.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev137436.app216467.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file in memory now, so results that arrive
                // after a file switch can be told apart.
                downloadIntent.putExtra("com.mivorio.dev137436.app216467.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.mivorio.dev137436.app216467.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev137436.app216467.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Always false: the overwrite argument only decides whether the cache check above
                // is skipped, and the downloader always gets a new file name.
                downloadIntent.putExtra("com.mivorio.dev137436.app216467.extra.OVERWRITE", false);
                // HTML responses are listed as not acceptable for an audio download.
                final ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app216467.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                // Marked pending only after the service was started, so a second call for this URI
                // returns early.
                addPendingUrl(fromUri);
                return true;
            }
        }
        // No download started, so release the foreground slot taken above
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
        return false;
    }

    /**
     * No-op after onDestroy.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Short form: no overwrite, no autoplay.
     */
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true once the entry is found downloaded and storage is there, even when the delete
     * runs later and fails; that outcome arrives as DELETED or ERROR. A file already missing is
     * cleared from the map at once. An empty path returns true with no change.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isStorageAvailable()
            && cacheMap.isDownloaded(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback reads the service's cacheMap when the result arrives, not the
                    // map that was current at call time.
                    new FileDeleteTask((boolean result) -> {
                        if (result) {
                            AudioCacheService.this.cacheMap.setDownloaded(fromUri, false);
                            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            AudioCacheService.this.broadcastDeleted(fromUri, path);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(fromUri,
                                getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(new String[]{path});
                    return true;
                }
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null after onDestroy.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * False after onDestroy.
     */
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * False after onDestroy.
     */
    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    /**
     * Empty string rather than null after onDestroy.
     */
    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Receives the downloader's results for the whole life of the service, not per download.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Local broadcasts stay within this process. Set first in onCreate because every receiver and
     * callback sends through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * A new binder for each bind, each holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind on a later bind instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The order matters: the broadcast manager must exist before receivers register, and the map
     * needs statusCallback before any result arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY_MAP is shared, so the service swaps it for a map of its own before attaching
        // listeners.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // The field initializer could not set this, since statusCallback is declared after
        // cacheMap.
        cacheMap.statusListener = statusCallback;

        // Registered only when not already, so a repeated onCreate on the same instance adds no
        // second receiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev137436.app216467.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app216467.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app216467.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app216467.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app216467.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev137436.app216467.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app216467.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app216467.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared at registration so no stale name blocks startSaver.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev137436.app216467.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app216467.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app216467.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app216467.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared at registration so no stale name blocks startLoader.
                loadingFile = "";
            }
        }

        // Receives the updater's results for downloads recorded into a cache file other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev137436.app216467.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app216467.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app216467.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed first, so no result can reach a service whose map is about to be
     * detached. pendingSaveFile is reset before the final save, so an earlier save in flight
     * cannot block it. The result of this final save is no longer received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Uses the map still in memory, before it is released below.
        saveCurrentCache();
        if (cacheMap != null) {
            // The map stays in the static registry and can outlive this service, so it is stripped
            // of callbacks into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action. Loads and saves fall back to currentFile when FILENAME is
     * missing. START_NOT_STICKY means the system does not restart the service by itself after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev137436.app216467.AudioCache.action.START")) {
            // nothing to do beyond starting the service
        } else if (action.equals("com.mivorio.dev137436.app216467.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FILENAME");
            // A blank name with no currentFile stays blank, and startSaver then does nothing.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes; without
            // it, it always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev137436.app216467.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveToCache(file);
            }
        } else if (action.equals("com.mivorio.dev137436.app216467.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // Only starts the load; currentFile is unchanged, so a plain LOADED for any other name
            // is ignored by the loader receiver.
            startLoader(file);
        } else if (action.equals("com.mivorio.dev137436.app216467.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivorio.dev137436.app216467.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app216467.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app216467.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app216467.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; callers learn the outcome through the broadcasts.
            download(fromUri, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev137436.app216467.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FROM_URI");
            // Result dropped; the outcome arrives as DELETED or ERROR when the file exists.
            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Only hands off to the base class.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Only hands off to the base class.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Turns downloader results into map updates and AudioCache broadcasts. A report is handled
     * when it is tagged with currentFile or its URI is in the current map. Only counted downloads
     * lower activeDownloads: those for the current file or still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            final String forCurrent = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.AUDIO_CACHE_FILENAME");
            // A report with no cache file tag never counts as current.
            boolean current = forCurrent != null && forCurrent.equals(currentFile);
            if ("com.mivorio.dev137436.app216467.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isManaged = current || cacheMap.contains(fromUri);
                    if (isManaged) {
                        final String filePath = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Also marks downloads started by others, so a later download() call for
                        // this URI returns early.
                        addPendingUrl(fromUri);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev137436.app216467.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev137436.app216467.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev137436.app216467.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev137436.app216467.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isManaged = current || cacheMap.contains(fromUri);
                    if (isManaged) {
                        final String filePath = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.TO_PATH");
                        boolean countDownload = false;
                        // Set before the status so the DOWNLOADED status change sees the item
                        // already marked downloaded.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay is fired here. A PendingIntent that was cancelled is skipped
                        // quietly.
                        if (intent.getBooleanExtra("com.mivorio.dev137436.app216467.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app216467.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Decided before pending is cleared below, because isPending would be
                        // false afterwards.
                        if (current || isPending(fromUri)) {
                            countDownload = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Broadcast before the count falls, so listeners hear of the file before
                        // any save or foreground stop.
                        broadcastDownloaded(fromUri, filePath);
                        if (countDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the report was handled above, as long as it was not for the
                    // current file. The named file's own copy is updated through the updater
                    // service.
                    if (!current) {
                        // Not for the current cache: hand the result to AudioCacheUpdater,
                        // passing along all the extras of the received intent.
                        final String filePath = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.TO_PATH");
                        // Needs a cache file name, a key and a path; a download with no cache file
                        // tag is not forwarded.
                        if (forCurrent != null &&
                            forCurrent.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            filePath != null && filePath.length() > 0) {
                            Intent updaterIntent = new Intent("com.mivorio.dev137436.app216467.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the report are copied first, then the three below
                                // are set, so those values win over copied ones with the same
                                // keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev137436.app216467.extra.AUDIO_CACHE_FILENAME", forCurrent);
                            updaterIntent.putExtra("com.mivorio.dev137436.app216467.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev137436.app216467.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Updates the notification only, not the map. The shown name is the part of the path
            // after the last '/', or after the last '\\' if there is no '/'. Example:
            // "/x/y/song.mp3" shows "song.mp3".
            if ("com.mivorio.dev137436.app216467.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final boolean isManaged = current || cacheMap.contains(fromUri);
                    if (isManaged) {
                        long bytesRead = intent.getLongExtra("com.mivorio.dev137436.app216467.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.mivorio.dev137436.app216467.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.TO_PATH");
                        String name = "";
                        if (filePath != null) {
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                name = filePath.substring(pos + 1);
                            } else {
                                name = filePath;
                            }
                        }
                        final NotificationCompat.Builder builder = getNotificationBuilder();
                        final Notification notification = builder.setContentText(name)
                            .setProgress((int) size, (int) bytesRead, false).build();
                        // Same id as the foreground notification, so the progress replaces it.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev137436.app216467.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A stopped download reports again when its worker ends. By then a new download
                    // of the same key may have begun under a new file name, and the late report
                    // is not about it.
                    final String filePath = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.TO_PATH");
                    // Only current-file reports with a path can be stale. Example: the map now
                    // holds ".../b.mp3" for the key, but the report says ".../a.mp3", so it is
                    // ignored.
                    final boolean stale = current && filePath != null && !filePath.equals(cacheMap.getPath(fromUri));
                    final boolean isManaged = !stale && (current || cacheMap.contains(fromUri));
                    if (isManaged) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        boolean countDownload = false;
                        // Decided before pending is cleared below, because isPending would be
                        // false afterwards.
                        if (current || isPending(fromUri)) {
                            countDownload = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (countDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Marks the item ERROR. It then broadcasts the downloader's message with the URI as
            // FILE, or a generic error when there is no message.
            if ("com.mivorio.dev137436.app216467.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final boolean isManaged = current || cacheMap.contains(fromUri);
                    if (isManaged) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.ERROR_MESSAGE");
                        boolean countDownload = false;
                        // Decided before pending is cleared below, because isPending would be
                        // false afterwards.
                        if (current || isPending(fromUri)) {
                            countDownload = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // An empty message is treated as no message, and the generic error with an
                        // empty FILE is sent instead.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev137436.app216467.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev137436.app216467.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev137436.app216467.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (countDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Blank names and the name already loading are ignored. loadingFile is set before the service
     * starts, so a call during startup is refused too.
     */
    void startLoader(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev137436.app216467.extra.FILENAME", file);
            loadingFile = file;
            startService(loaderIntent);
            // Starting the load that was queued clears the queue, so the saver receiver does not
            // start it a second time.
            if (file.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    /**
     * Acts only on results for pendingSaveFile; results for any other name are ignored. Each
     * outcome clears the pending save and starts a queued load, and only SAVED moves
     * lastSaveMillis.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app216467.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String saved = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FILENAME");
                if (saved != null && saved.equals(pendingSaveFile)) {
                    // Moves to the save's start time, not to now, so changes made while the save
                    // ran stay unsaved.
                    lastSaveMillis = saveStartMillis;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev137436.app216467.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev137436.app216467.extra.FILENAME", saved);
                    broadcastManager.sendBroadcast(savedIntent);
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app216467.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String saved = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FILENAME");
                if (saved != null && saved.equals(pendingSaveFile)) {
                    broadcastCancelled(saved);
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app216467.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String saved = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FILENAME");
                if (saved != null && saved.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads into a cache file other than the
     * current one. A result for a pending URI clears it and counts down; SAVED for any URI also
     * broadcasts DOWNLOADED and may fire autoplay.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app216467.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String filePath = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app216467.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app216467.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // When isPending is true, pendingUrls is non-null, so the remove below cannot
                    // hit null.
                    if (isPending(fromUri)) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, filePath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // A URI that was not pending is still announced but not counted down.
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            } else if ("com.mivorio.dev137436.app216467.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // CANCELLED and ERROR only release the pending slot; they send no broadcast of
                    // their own.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app216467.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A plain LOADED is used only when it is for currentFile. With
     * MERGE_AND_DELETE, the loaded map of another file takes over and the source file is removed.
     * CANCELLED and the errors are reported only for the name in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app216467.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String load = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FILENAME");
                // Merge path: the map registered under the loaded name takes in the entries in
                // memory. It then becomes cacheMap under currentFile's name, and the source file,
                // its not-found flag and its registry entry are handled below.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app216467.extra.MERGE_AND_DELETE", false)) {
                    boolean mergeWorked = false;
                    if (load != null && load.length() > 0) {
                        // Loading the current file itself is not a merge, and nothing happens.
                        if (!load.equals(currentFile)) {
                            AudioCacheMap loadedMap = getCacheMap(load);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = statusCallback;
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        loadedMap.merge(cacheMap);
                                    }
                                    cacheMap = loadedMap;
                                    // Registered under currentFile, so later lookups of the
                                    // current name find the merged map.
                                    putCacheMap(currentFile, cacheMap);
                                }
                                // Resolves the name inside the app's private files directory. The
                                // delete runs only when that file exists, and its result is
                                // ignored.
                                File file = getFileStreamPath(load);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask deleteTask = new FileDeleteTask((boolean result) -> {
                                    });
                                    deleteTask.execute(new String[]{path});
                                }
                                // Marked not found even when no file was there to delete.
                                markNotFound(AudioCacheService.this, load);
                                if (load != null && load.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(load);
                                    }
                                }
                                mergeWorked = true;
                            }
                        }
                    }
                    if (mergeWorked) {
                        // The merged map has not been written yet, so it must count as unsaved.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(load);
                    }
                } else {
                    // Plain load: results for any name but currentFile are dropped. setCurrentFile
                    // with merge folds the entries in memory into the registered map.
                    if (load != null && load.length() > 0 && load.equals(currentFile)) {
                        setCurrentFile(load, true);
                        if (load.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }
                        // Stamped after the switch, so the loaded and merged state counts as
                        // unsaved.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(load);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app216467.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String load = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FILENAME");
                // Only the load in flight is reported as cancelled; others are ignored.
                if (load != null && load.equals(loadingFile)) {
                    broadcastCancelled(load);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app216467.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String load = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FILENAME");
                // On the merge path a missing file is only flagged, with no error broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app216467.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, load);
                } else {
                    if (load != null && load.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app216467.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String load = intent.getStringExtra("com.mivorio.dev137436.app216467.extra.FILENAME");
                // Errors during a merge load are dropped; only a plain load of the name in
                // loadingFile reports an error.
                if (!intent.getBooleanExtra("com.mivorio.dev137436.app216467.extra.MERGE_AND_DELETE", false)) {
                    if (load != null && load.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
