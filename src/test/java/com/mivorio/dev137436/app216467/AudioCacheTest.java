/*
 * Robolectric tests that drive the audio cache service through the radio screen and through
 * broadcasts: downloads via FileDownloader, cancel, delete and progress reset, saving and loading
 * the map in audio_cache.dat, merging an external map, and results meant for another cache file. A
 * shared local stream serves the recordings, each test starts from RadioScreen.reset, and open()
 * must run before a test touches the service. ServiceHost's hold and release delay a named
 * component, which forces races between loading, listing and saving into a chosen order.
 */
package com.mivorio.dev137436.app216467;

import android.content.Context;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

import shoutcast.ShoutcastStandIn;

import static com.mivorio.dev137436.app216467.RadioScreen.RECORDING;
import static com.mivorio.dev137436.app216467.RadioScreen.RECORDING_ROW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of the cache service's broadcast actions; the tests append SAVED or DOWNLOADED.
	 */
	private static final String CACHE = "com.mivorio.dev137436.app216467.AudioCache.broadcast.";
	/**
	 * Prefix of the extra keys put on hand-built intents.
	 */
	private static final String EXTRA = "com.mivorio.dev137436.app216467.extra.";
	/**
	 * Started once for the class and stopped after the last test, so every test reads from the
	 * same stream.
	 */
	private static ShoutcastStandIn stream;
	private final Context context = RadioScreen.context();
	private RadioScreen screen;

	@BeforeClass
	public static void startStream() throws IOException {
		stream = new ShoutcastStandIn(ShoutcastStandIn.DEFAULT_PORT, "Morning Jazz", 32);
	}

	@AfterClass
	public static void stopStream() {
		stream.stop();
	}

	@Before
	public void setUp() {
		RadioScreen.reset();
	}

	private AudioCacheService open() {
		screen = RadioScreen.open();
		// Tests read and write audio_cache.dat directly, so the service is handed out only once
		// that is its current file.
		ServiceHost.idleUntil(() -> "audio_cache.dat".equals(screen.cacheService().currentFile));
		return screen.cacheService();
	}

	/**
	 * Saves the map and waits for SAVED, so the kill starts no save that could land on a file the
	 * test writes next; then ends the process.
	 */
	private void saveAndStartANewProcess() {
		List<Intent> saved = RadioScreen.record(CACHE + "SAVED");
		context.startService(new Intent("com.mivorio.dev137436.app216467.AudioCache.action.SAVE_CACHE", null, context,
				AudioCacheService.class));
		ServiceHost.idleUntil(() -> RadioScreen.has(saved, CACHE + "SAVED"));
		screen.close();
		// After killAll and reset, the next open() or activity starts again from the saved files.
		ServiceHost.get().killAll();
		RadioScreen.reset();
	}

	private static void await(AudioCacheService cache, String uri, CacheItem.CacheStatus status) {
		ServiceHost.idleUntil(() -> cache.getItem(uri).status == status);
	}

	@Test
	public void prefetchDownloadsTheRecordingIntoTheCacheAndSavesTheMap() {
		AudioCacheService cache = open();
		List<Intent> progress = RadioScreen.record(FileDownloader.BROADCAST_PROGRESS);

		// Context item 12 on the recording row must be handled; the test then waits for the
		// download and checks the progress broadcast, the file and the saved map.
		assertTrue(screen.contextItem(12, RECORDING_ROW));
		await(cache, RECORDING, CacheItem.CacheStatus.DOWNLOADED);

		assertTrue(RadioScreen.has(progress, FileDownloader.BROADCAST_PROGRESS));
		assertTrue(cache.isDownloaded(RECORDING));
		// Exact length check, 44 + 4 * 8000 = 32044 bytes, so a partial or doubled download fails
		// here.
		assertEquals(44 + 4 * 8000, new File(cache.getPath(RECORDING)).length());
		ServiceHost.idleUntil(() -> context.getFileStreamPath("audio_cache.dat").exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void downloadAndPlayGoesOnAfterTheScreenStopsAndPlaysTheCachedFile() {
		AudioCacheService cache = open();
		assertTrue(screen.contextItem(11, RECORDING_ROW));
		await(cache, RECORDING, CacheItem.CacheStatus.DOWNLOADING);
		// The activity is paused and stopped while the download runs, so the download and the
		// start of playback go on without a visible screen.
		screen.controller.pause().stop();

		ServiceHost.idleUntil(() -> screen.audioService() != null && screen.audioService().isPlaying());
		assertTrue(cache.isDownloaded(RECORDING));
		assertEquals(RECORDING_ROW, screen.audioService().getPlaylist().getCurrentIndex());
		// Not streaming means the service plays the downloaded file and not the URL.
		assertFalse(screen.audioService().isStreaming());
		screen.controller.restart().resume();
		ServiceHost.runFor(java.time.Duration.ofSeconds(2));
		// Two seconds after the screen resumes, the recording's folder still holds a single file.
		assertEquals(1, new File(cache.getPath(RECORDING)).getParentFile().list().length);
	}

	@Test
	public void onAColdStartTheLoadedMapIsMatchedWithTheFilesWhicheverLoadEndsFirst() throws IOException {
		// The saved map claims RECORDING is downloaded as gone.wav, a file that does not exist, so
		// matching the map with the files must reset it to NONE.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.setFileName(RECORDING, "gone.wav");
		saved.setDownloaded(RECORDING, true);
		saved.setStatus(RECORDING, CacheItem.CacheStatus.DOWNLOADED);
		AudioCacheSaver.writeCacheFile(context.getFileStreamPath("audio_cache.dat"), saved);

		// The map is loaded once the screen shows its list.
		ServiceHost.get().hold(AudioCacheLoader.class);
		// With the loader held, open() gets the list before the map; after release the reset to
		// NONE must still follow.
		AudioCacheService cache = open();
		ServiceHost.get().release();
		ServiceHost.idleUntil(() -> cache.hasItem(RECORDING) && cache.getItem(RECORDING).status == CacheItem.CacheStatus.NONE);

		// In a new process, the list arrives after the map is loaded and its LOADED sync has run.
		saveAndStartANewProcess();
		// saveAndStartANewProcess saved the NONE status, so the stale map is written again for the
		// second start.
		AudioCacheSaver.writeCacheFile(context.getFileStreamPath("audio_cache.dat"), saved);
		ServiceHost.get().hold(Radio19927_PlaylistManager.class);
		Robolectric.buildActivity(Radio19927.class).setup();
		ServiceHost.idleUntil(() -> ServiceHost.get().service(AudioCacheService.class) != null
				&& ServiceHost.get().service(AudioCacheService.class).hasItem(RECORDING));
		AudioCacheService loaded = ServiceHost.get().service(AudioCacheService.class);
		// For 500 ms of wall-clock time with the list held back, the stale status must stay
		// DOWNLOADED; only the list's arrival after release resets it.
		long settled = System.currentTimeMillis() + 500;
		ServiceHost.idleUntil(() -> System.currentTimeMillis() > settled);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getItem(RECORDING).status);
		ServiceHost.get().release();
		ServiceHost.idleUntil(() -> loaded.getItem(RECORDING).status == CacheItem.CacheStatus.NONE);
	}

	@Test
	public void cancelDeleteAndResetProgressActOnTheRow() {
		AudioCacheService cache = open();
		screen.contextItem(12, RECORDING_ROW);
		await(cache, RECORDING, CacheItem.CacheStatus.DOWNLOADING);
		// Item 13 cancels the running download; a cancelled row is neither downloaded nor pending.
		assertTrue(screen.contextItem(13, RECORDING_ROW));
		await(cache, RECORDING, CacheItem.CacheStatus.CANCELLED);
		assertFalse(cache.isDownloaded(RECORDING));
		assertFalse(cache.isPending(RECORDING));

		screen.contextItem(12, RECORDING_ROW);
		await(cache, RECORDING, CacheItem.CacheStatus.DOWNLOADED);
		File file = new File(cache.getPath(RECORDING));
		// A nonzero progress is set so that item 18 has something to reset to 0.
		cache.setProgress(RECORDING, 5000);
		assertTrue(screen.contextItem(18, RECORDING_ROW));
		assertEquals(0, cache.getItem(RECORDING).progress);

		// Item 19 removes the file, and the row goes back to READY, not NONE.
		assertTrue(screen.contextItem(19, RECORDING_ROW));
		ServiceHost.idleUntil(() -> !file.exists() && !cache.isDownloaded(RECORDING));
		assertEquals(CacheItem.CacheStatus.READY, cache.getItem(RECORDING).status);
	}

	@Test
	public void anUnreachableUrlOrAWebPageEndsInErrorAndReleasesTheDownload() {
		AudioCacheService cache = open();
		// One URL that cannot be reached and one that serves a web page; each must end in ERROR
		// with no file at its cache path.
		for (String url : new String[]{"http://localhost:1/gone.wav", "http://localhost:8000/about.html"}) {
			assertTrue(cache.download(url));
			assertTrue(cache.isPending(url));
			await(cache, url, CacheItem.CacheStatus.ERROR);
			assertFalse(cache.isPending(url));
			assertFalse(new File(cache.getPath(url)).exists());
		}
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void theCacheMapSurvivesARestartAndTheExternalFileIsMergedOnce() throws IOException {
		File external = context.getFileStreamPath("Radio19927_cache.dat");
		String key = RECORDING;
		AudioCacheMap old = new AudioCacheMap(null);
		old.setFileName(key, "old-show.wav");
		old.setDownloaded(key, true);
		old.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
		// The external map names old-show.wav, which is never created, while the live map written
		// below names live-show.wav, which is.
		AudioCacheSaver.writeCacheFile(external, old);
		// The live map's file exists and the external one's does not: the merge keeps the live one.
		old.setFileName(key, "live-show.wav");
		AudioCacheSaver.writeCacheFile(context.getFileStreamPath("audio_cache.dat"), old);
		// old now names live-show.wav, so this is the live file's path.
		File live = new File(old.getPath(key));
		live.getParentFile().mkdirs();
		assertTrue(live.createNewFile());

		AudioCacheService cache = open();
		ServiceHost.idleUntil(() -> !external.exists());
		assertEquals(live.getPath(), cache.getPath(key));
		assertTrue(live.exists());
		assertTrue(context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio19927_cache.dat", false));
		// A progress of 42 marks the live map, so it can be told apart after the restart.
		cache.setProgress(key, 42);
		// A new process: the next start loads the saved map and skips the external file.
		saveAndStartANewProcess();
		// An external file is written again; the restart keeps it and still reports 42, so it was
		// neither merged nor deleted.
		AudioCacheSaver.writeCacheFile(external, new AudioCacheMap(null));
		AudioCacheService restarted = open();
		ServiceHost.idleUntil(() -> restarted.hasItem(key));
		assertEquals(42, restarted.getItem(key).progress);
		assertTrue(external.exists());
	}

	@Test
	public void theDownloaderIgnoresAnOlderCancelAndStopsOnOneWithNoExtras() {
		List<Intent> broadcasts = RadioScreen.record(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_CANCELLED,
				FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR);
		Intent download = new Intent(context, FileDownloader.class);
		download.putExtra(FileDownloader.EXTRA_FROM_URI, RECORDING);
		download.putExtra(FileDownloader.EXTRA_TO_PATH, context.getFilesDir().getPath());
		// Timestamp 1000 pairs with the cancel's 900 below, which makes that cancel the older one.
		download.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
		context.startService(download);
		ServiceHost.idleUntil(() -> RadioScreen.has(broadcasts, FileDownloader.BROADCAST_DOWNLOADING));

		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class);
		// new Intent(cancel) copies the intent, so cancel itself stays without extras for the
		// second part.
		context.startService(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, RECORDING)
				.putExtra(FileDownloader.EXTRA_TIMESTAMP, 900L));
		// The older cancel is neither obeyed nor taken for a download once the download is done.
		ServiceHost.idleUntil(() -> ServiceHost.get().service(FileDownloader.class) == null);
		assertTrue(RadioScreen.has(broadcasts, FileDownloader.BROADCAST_DOWNLOADED));
		assertFalse(RadioScreen.has(broadcasts, FileDownloader.BROADCAST_CANCELLED));
		assertFalse(RadioScreen.has(broadcasts, FileDownloader.BROADCAST_ERROR));

		broadcasts.clear();
		context.startService(download);
		ServiceHost.idleUntil(() -> RadioScreen.has(broadcasts, FileDownloader.BROADCAST_DOWNLOADING));
		context.startService(cancel);
		// CANCELLED goes out when the cancel arrives and again when the download has stopped.
		ServiceHost.idleUntil(() -> broadcasts.stream().filter(i -> FileDownloader.BROADCAST_CANCELLED.equals(i.getAction())).count() == 2);
		assertFalse(RadioScreen.has(broadcasts, FileDownloader.BROADCAST_DOWNLOADED));
		// The cancelled download leaves no evening-show.wav in the files directory.
		assertFalse(new File(context.getFilesDir(), "evening-show.wav").exists());
	}

	@Test
	public void aStatusChangeWhileASaveRunsIsWrittenByTheNextSave() throws Exception {
		AudioCacheService cache = open();
		File file = context.getFileStreamPath("audio_cache.dat");
		List<Intent> saved = RadioScreen.record(CACHE + "SAVED");
		Intent save = new Intent("com.mivorio.dev137436.app216467.AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class);
		// CANCELLED is the change that the first save has to write.
		cache.setStatus(RECORDING, CacheItem.CacheStatus.CANCELLED);
		// The saver is held so the save can be started now and released at a chosen moment.
		ServiceHost.get().hold(AudioCacheSaver.class);
		context.startService(save);
		ServiceHost.runFor(java.time.Duration.ofMillis(10));
		ServiceHost.get().release();
		// Only the saver's start runs here, so the service hears of SAVED after the change below.
		while (ServiceHost.get().service(AudioCacheSaver.class) == null) {
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		}
		// Polls the file from the test thread for up to about 10 s, 1000 tries of 10 ms, until the
		// saver has written CANCELLED.
		for (int i = 0; !file.exists() || AudioCacheLoader.readCacheFile(file).getItem(RECORDING).status != CacheItem.CacheStatus.CANCELLED; i++) {
			assertTrue(i < 1000);
			Thread.sleep(10);
		}
		// This change lands after the write but before the service handles SAVED.
		cache.setStatus(RECORDING, CacheItem.CacheStatus.ERROR);
		ServiceHost.idleUntil(() -> RadioScreen.has(saved, CACHE + "SAVED"));

		saved.clear();
		// ONLY_IF_CHANGED must still save here, so the ERROR change still counts as unsaved after
		// the first save, and the file then holds ERROR.
		context.startService(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		ServiceHost.idleUntil(() -> RadioScreen.has(saved, CACHE + "SAVED"));
		assertEquals(CacheItem.CacheStatus.ERROR, AudioCacheLoader.readCacheFile(file).getItem(RECORDING).status);
	}

	@Test
	public void resultsForAnotherCacheFileGoThroughTheUpdaterAndCountDownloads() throws IOException {
		AudioCacheService cache = open();
		String other = "http://localhost:8000/files/other-show.wav";
		// The intent names other.dat as its cache file, so this service must neither add the URI
		// to its own map nor mark it pending.
		Intent downloading = new Intent(FileDownloader.BROADCAST_DOWNLOADING).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FROM_URI", other).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat");
		android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(downloading);
		ServiceHost.idleUntil(() -> true);
		assertFalse(cache.hasItem(other));
		assertFalse(cache.isPending(other));

		List<Intent> downloaded = RadioScreen.record(CACHE + "DOWNLOADED");
		// Copies the downloading intent with its extras, then sets the DOWNLOADED action and the
		// target path.
		Intent done = new Intent(downloading).setAction(FileDownloader.BROADCAST_DOWNLOADED)
				.putExtra(EXTRA + "TO_PATH", "/cache/other-show.wav");
		android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(done);
		// The result goes into other.dat's map, read back below, while the live map still lacks
		// the URI.
		ServiceHost.idleUntil(() -> RadioScreen.has(downloaded, CACHE + "DOWNLOADED"));
		assertFalse(cache.hasItem(other));
		AudioCacheMap otherMap = AudioCacheLoader.readCacheFile(context.getFileStreamPath("other.dat"));
		assertTrue(otherMap.isDownloaded(other));
		assertTrue(otherMap.getPath(other).endsWith("/other-show.wav"));

		// Two downloads hold the foreground until both are done.
		cache.download(RECORDING);
		cache.download(other);
		await(cache, RECORDING, CacheItem.CacheStatus.DOWNLOADED);
		assertTrue(cache.isPending(other));
		assertFalse(shadowOf(cache).isForegroundStopped());
		await(cache, other, CacheItem.CacheStatus.DOWNLOADED);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}
}
