package com.mivorio.dev137436.app216467;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by URI. The files live in one directory on external storage. All
 * methods are synchronized, since the saver writes the map on its worker thread.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String filename, String path, boolean result);
	}

	/**
	 * A map with no entries that is never written to.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	private static final int FILE_VERSION = 1;

	public DeleteListener deleteListener;
	public CacheController.StatusListener statusListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * CacheItem.empty() for a key with no entry.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Sets the status, making an entry when there is none, and tells statusListener.
	 */
	public void setStatus(String key, CacheItem.CacheStatus status) {
		CacheController.StatusListener listener;
		synchronized (this) {
			obtain(key).status = status;
			listener = statusListener;
		}
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public synchronized boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
	}

	public synchronized void setFileName(String key, String filename) {
		obtain(key).filename = filename;
	}

	/**
	 * The entry's file in the cache directory, "" when it has no file name.
	 */
	public synchronized String getPath(String key) {
		String filename = getItem(key).filename;
		if (filename == null || filename.length() == 0) {
			return "";
		}
		return new File(getDirectory(), filename).getPath();
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev137436.app216467/audio_cache").getPath();
	}

	/**
	 * A new name for the key's file: a hash of the key, the time, and the key's extension.
	 */
	public String generateFileName(String key) {
		String extension = "";
		String name = key.replaceAll("[?#].*$", "");
		int slash = name.lastIndexOf('/');
		int dot = name.lastIndexOf('.');
		if (dot > slash && name.length() - dot <= 5) {
			extension = name.substring(dot);
		}
		return Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis() + extension;
	}

	/**
	 * Takes the other map's entries for keys this map lacks, and its downloaded file where this map
	 * has none. When both hold a downloaded file for a key, this map's entry stays if its file
	 * exists, and the other's file is then deleted, which deleteListener hears of; otherwise the
	 * other's entry is taken.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		synchronized (other) {
			otherItems = new HashMap<>();
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				otherItems.put(entry.getKey(), entry.getValue().copy());
			}
		}
		for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
			String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			String duplicate = null;
			synchronized (this) {
				CacheItem ours = items.get(key);
				if (ours == null || (theirs.downloaded && !ours.downloaded)) {
					items.put(key, theirs);
				} else if (theirs.downloaded && !ObjectUtils.equal(theirs.filename, ours.filename)) {
					if (new File(getPath(key)).exists()) {
						duplicate = new File(getDirectory(), theirs.filename).getPath();
					} else {
						items.put(key, theirs);
					}
				}
			}
			if (duplicate != null) {
				boolean deleted = new File(duplicate).delete();
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleted(key, duplicate, deleted);
				}
			}
		}
	}

	public synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filename != null ? item.filename : "");
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			out.writeBoolean(item.external);
			out.writeInt(item.progress);
		}
	}

	public synchronized void read(DataInputStream in) throws IOException {
		if (in.readInt() != FILE_VERSION) {
			throw new IOException("Unknown cache file version");
		}
		for (int n = in.readInt(); n > 0; n--) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.filename = in.readUTF();
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.external = in.readBoolean();
			item.progress = in.readInt();
			items.put(key, item);
		}
	}
}
