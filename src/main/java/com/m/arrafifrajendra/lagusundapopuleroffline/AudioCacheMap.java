/*
 * Keeps one record per link in a bounded map that iterates from least to most recently used. Reads
 * give an empty item or an empty path rather than null. Every setter goes through item() and
 * put(), so any write to a new link can evict the eldest item and delete its file. Status changes
 * reach the optional listener while the map's lock is held. writeTo and readFrom define the binary
 * file that the saver, the loader and the updater share.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache's items by url. The service, the saver, the loader and the updater use it from their
 * own threads, so every access to the items holds the map's lock.
 */
public class AudioCacheMap {

	/**
	 * Stands for "no map yet". AudioCacheService.onCreate replaces it.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	interface DeleteListener {
		void onDelete(String url, String path, boolean deleted);
	}

	/**
	 * Volatile so a listener set on one thread is seen by the thread that changes a status.
	 * statusChanged reads it once into a local, so a concurrent clear cannot lead to a call on
	 * null.
	 */
	volatile AudioCacheListener.StatusListener statusListener;
	volatile DeleteListener deleteListener;

	/**
	 * The maximum item count. For the EMPTY map it is 0, so any item put into that map is dropped
	 * again at once.
	 */
	private final int size;

	/**
	 * In access order, so the first item is the least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	public final synchronized boolean hasItem(String url) {
		return this.items.containsKey(url);
	}

	/**
	 * Even this get reorders the access-ordered map and makes the link the most recently used, so
	 * a plain lookup changes which item is evicted next.
	 */
	public final synchronized CacheItem getItem(String url) {
		CacheItem item = this.items.get(url);
		return (item != null) ? item : CacheItem.empty();
	}

	public final synchronized boolean isCached(String url) {
		CacheItem item = this.items.get(url);
		return (item != null && item.cached);
	}

	public final synchronized String getPath(String url) {
		CacheItem item = this.items.get(url);
		return (item != null) ? item.path : "";
	}

	public final String getFileName(String url) {
		return new File(getPath(url)).getName();
	}

	final synchronized void setPath(String url, String path) {
		item(url).path = path;
	}

	public final synchronized void setLength(String url, int length) {
		item(url).length = length;
	}

	public final synchronized void setCached(String url, boolean cached) {
		item(url).cached = cached;
	}

	public final synchronized void setStatus(String url, CacheItem.Status status) {
		item(url).status = status;
		statusChanged(url, status);
	}

	public final synchronized void setLengthAndStatus(String url, int length, CacheItem.Status status) {
		CacheItem item = item(url);
		item.length = length;
		item.status = status;
		statusChanged(url, status);
	}

	private void statusChanged(String url, CacheItem.Status status) {
		AudioCacheListener.StatusListener listener = this.statusListener;
		if (listener != null) {
			listener.onStatusChanged(url, status);
		}
	}

	/**
	 * The folder that downloads go to: the device's Music folder.
	 */
	public final String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * For http://host/music/song.mp3 this gives the folder's song.mp3.
	 */
	final String createPath(String link) {
		String name = Uri.parse(link).getLastPathSegment();
		return new File(getDirectory(), (name != null) ? name : "").getAbsolutePath();
	}

	/**
	 * Takes in every item of the other map. Where both hold a link, the other map's item wins.
	 */
	final void merge(AudioCacheMap other) {
		// The other map's items are copied under its lock and added under this one afterwards, so
		// the two locks are never held together.
		List<CacheItem> others;
		synchronized (other) {
			others = new ArrayList<>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : others) {
				put(item);
			}
		}
	}

	/**
	 * Called with the lock held. A link the map does not hold gets a new item.
	 */
	private CacheItem item(String url) {
		CacheItem item = this.items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			put(item);
		}
		return item;
	}

	/**
	 * Called with the lock held. Past the map's size the least recently used item is dropped, and
	 * when it was cached its file is deleted and the delete listener told the outcome.
	 */
	private void put(CacheItem item) {
		// Putting a known key replaces its item and moves it to the end, so only a new link can
		// push the count past size. Example: with size 2 holding a then b, putting c removes a.
		this.items.put(item.url, item);
		if (this.items.size() > this.size) {
			Iterator<CacheItem> eldest = this.items.values().iterator();
			CacheItem dropped = eldest.next();
			eldest.remove();
			if (dropped.cached) {
				// File.delete returns false rather than throwing, and the outcome is reported
				// either way. An uncached item is dropped without touching the disk.
				boolean deleted = new File(dropped.path).delete();
				DeleteListener listener = this.deleteListener;
				if (listener != null) {
					listener.onDelete(dropped.url, dropped.path, deleted);
				}
			}
		}
	}

	/**
	 * The cache file's format: the number of items, then each item's url, path, length, status
	 * and cached flag, least recently used first.
	 */
	final synchronized void writeTo(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
		// Iterating the values does not reorder the map, so the file keeps least-recently-used
		// order, and readFrom putting the items back in that order restores it.
		data.writeInt(this.items.size());
		for (CacheItem item : this.items.values()) {
			data.writeUTF(item.url);
			data.writeUTF(item.path);
			data.writeInt(item.length);
			data.writeUTF(item.status.name());
			data.writeBoolean(item.cached);
		}
		data.flush();
	}

	final synchronized void readFrom(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		// A count of zero or less reads nothing. Each item goes through put, so a file with more
		// items than size keeps only the last ones read.
		for (int count = data.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem(data.readUTF());
			item.path = data.readUTF();
			item.length = data.readInt();
			try {
				item.status = CacheItem.Status.valueOf(data.readUTF());
			}
			catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.cached = data.readBoolean();
			put(item);
		}
	}
}
