/*
 * Runs as an Android service that keeps an in-memory map from audio links to cached files, starts
 * downloads for links that are not cached, and writes or reads that map through separate saver and
 * loader services. Requests arrive either as start-command actions or as direct calls through the
 * binder. Results come back as local broadcasts, which four inner receivers turn into item status
 * changes, pending-link bookkeeping and outgoing AudioCache broadcasts. A static registry keyed by
 * cache filename holds the map objects, and the service registers a map there before starting a
 * save. The savingFilename and loadingFilename fields stop a repeat save or load of the name
 * already in flight, and when the download counter falls to zero the map is saved if it changed
 * and the foreground notification is dropped.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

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
 * The map it works on starts as a fresh AudioCacheMap in the constructor, can be swapped by
 * switchCacheFile or by a merge-and-delete load, and is set to null in onDestroy, after which
 * every delegating method does nothing.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

	/**
	 * First constructor argument of each AudioCacheMap this service creates; getDefaultCacheSize
	 * exposes the same value to package code.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Shared by all instances and created lazily on the first registration, so getCacheMap has to
	 * accept that it is still null; ConcurrentHashMap also refuses null keys and values, which
	 * registerCacheMap screens out.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	LocalBroadcastManager localBroadcastManager;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Counts downloads that started the foreground notification; every finish, cancel or error for
	 * such a download lowers it, clamped at zero, and reaching zero triggers saveIfChanged and
	 * stopForeground.
	 */
	private int pendingDownloads;

	/**
	 * Name of the cache file a save is running for, or empty; startSaver skips a second save of
	 * the same name until the saver receiver clears it.
	 */
	private String savingFilename;
	/**
	 * Name of the cache file being loaded, or empty; loadCache skips a repeat request for this
	 * name, and the loader receiver clears it once the load ends.
	 */
	private String loadingFilename;
	String currentFilename = "";
	/**
	 * When non-empty, this name is loaded as soon as the running save reports any outcome, and it
	 * is cleared once loadCache takes it.
	 */
	private String queuedFilename = "";

	/**
	 * Created on first use and set back to null whenever it empties, so isPending and the
	 * receivers check for null before use.
	 */
	private Set<String> pendingUrls;

	/**
	 * lastChangeTime is stamped on every status change and on each load or merge, while
	 * lastSaveTime is stamped only when the saver confirms a save; for example, a change at 5000
	 * ms after a confirmed save at 4000 ms makes hasChanged true.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	AudioCacheMap cacheMap;

	/**
	 * Turns the map's deletion results into broadcasts, a DELETED broadcast on success or an ERROR
	 * broadcast that names the file path otherwise.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		@Override
		public final void onDelete(String url, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(url, path);
			}
			else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}


	/**
	 * The map exists before onCreate runs but has no status listener yet; onCreate attaches one,
	 * so changes made before then do not stamp lastChangeTime.
	 */
	public AudioCacheService() {
		cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
	}

	/**
	 * Ignores a null or empty filename; a null map removes the entry, so callers can unregister
	 * with the same call.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (audioCacheMap != null) {
				cacheMaps.put(filename, audioCacheMap);
			}
			else {
				cacheMaps.remove(filename);
			}
		}
	}

	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Built once and then reused, so settings that callers add later, such as content text and
	 * progress, stay on the shared builder until they are set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The channel id must match the channel that onCreate creates on Android O and later,
			// or notifications on those versions have no channel to post to.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
	 * Each call counts one download but posts under the same notification id, so a second download
	 * replaces the single foreground notification instead of adding another.
	 */
	private void startDownloadNotification(Notification notification) {
		pendingDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}


	private void addPending(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	final boolean isPending(String url) {
		return (pendingUrls != null && url != null && pendingUrls.contains(url));
	}

	/**
	 * Writes a per-file notfound_ flag into this service's private preferences; apply writes
	 * asynchronously, so the flag may not be on disk at once.
	 */
	private static void setNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Writes the current map only when a change is newer than the last confirmed save, for example
	 * when the last download ends or the service is destroyed.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	private boolean hasChanged() {
		return (lastChangeTime > lastSaveTime);
	}

	final void saveCache(String filename) {
		startSaver(filename, this.cacheMap);
	}

	/**
	 * The map is registered under its filename before the saver starts, and a request for the name
	 * already being saved returns without doing anything; startForegroundService obliges the
	 * started service to call startForeground promptly on Android O and later.
	 */
	private void startSaver(String filename, AudioCacheMap audioCacheMap) {
		if (filename != null && filename.length() > 0 && audioCacheMap != null) {
			if (!filename.equals(this.savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.registerCacheMap(filename, audioCacheMap);
				intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME", filename);
				this.savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * These setters forward to the current map and do nothing after onDestroy has set it to null.
	 */
	public final void setLength(String url, int length) {
		if (this.cacheMap != null) {
			this.cacheMap.setLength(url, length);
		}
	}

	public final void setLengthAndStatus(String url, int length, CacheItem.Status status) {
		if (this.cacheMap != null) {
			this.cacheMap.setLengthAndStatus(url, length, status);
		}
	}

	public final void setStatus(String url, CacheItem.Status status) {
		if (this.cacheMap != null) {
			this.cacheMap.setStatus(url, status);
		}
	}

	public final void setCached(String url, boolean cached) {
		if (this.cacheMap != null) {
			this.cacheMap.setCached(url, cached);
		}
	}

	/**
	 * Sent when the saver or loader cancels a job for the name that was in flight.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Returns an empty string rather than null when there is no map.
	 */
	public final String getCacheDirectory() {
		String dir = "";
		if (this.cacheMap != null) {
			dir = cacheMap.getDirectory();
		}
		return dir;
	}

	/**
	 * DOWNLOADED, DELETED and ALREADY_IN_CACHE share the FROM_URI and TO_PATH extras, so one
	 * listener can read all three the same way.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FROM_URI", key);
		intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FROM_URI", key);
		intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * An error for a specific link puts the link in FILE and the text in ERROR_MESSAGE;
	 * broadcastError below sends FILE as empty and no message at all.
	 */
	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILE", key);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void notifyAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FROM_URI", key);
		intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILE", "");
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every status change stamps lastChangeTime, which is what lets saveIfChanged detect unsaved
	 * work; it then broadcasts the status enum name with the link and forwards the change to
	 * callerStatusListener when that is set.
	 */
	private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {

		@Override
		public final void onStatusChanged(String url, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.STATUS", status.name());
			intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILE", url);
			localBroadcastManager.sendBroadcast(intent);

			if (callerStatusListener != null) {
				callerStatusListener.onStatusChanged(url, status);
			}
		}
	};

	private AudioCacheListener.StatusListener callerStatusListener;

	/**
	 * Without a registered map for the filename, an empty map is registered under that name and a
	 * load starts; when the loader reports LOADED for the current file, this method runs again
	 * with merge true and finds the registered map.
	 */
	final void switchCacheFile(String filename, boolean merge) {
		AudioCacheMap cache = getCacheMap(filename);
		if (cache == null) {
			this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			this.cacheMap.statusListener = statusListener;
			AudioCacheService.registerCacheMap(filename, this.cacheMap);
			loadCache(filename);
		}
		else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;
			// Merging is skipped when the found map is the current object itself, so a map is
			// never passed to its own merge method.
			if (merge && this.cacheMap != null && cache != this.cacheMap) {
				cache.merge(this.cacheMap);
			}
			this.cacheMap = cache;
		}
		// Downloads started after this point carry the new name as AUDIO_CACHE_FILENAME, which the
		// downloader receiver compares against to decide whether the download belongs to the
		// current file.
		this.currentFilename = filename;
	}

	/**
	 * Shortcut with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean download(String link) {
		return download(link, false, false, null);
	}

	/**
	 * Returns true when the link is already pending, already cached on disk, or handed to
	 * FileDownloader. Returns false for a missing map, an empty link or no network. The
	 * notification is started only when the link is handed to FileDownloader.
	 */
	public final boolean download(String link, boolean overwrite, boolean autoplay,
						   PendingIntent autoplayIntent) {
		// Check first if it's already pending, if so just quit
		if (isPending(link)) {
			// A pending link returns true without touching its status or starting another
			// notification.
			return true;
		}
		if ((cacheMap != null) && (link != null) && (link.length() > 0)) {
			// Unless overwriting, use the cached file if it still exists
			if (!overwrite && cacheMap.isCached(link)) {
				// A link that is marked cached but whose file is gone falls through and is
				// downloaded again.
				String path = cacheMap.getPath(link);
				File file = new File(path);
				if (file.exists()) {
					// Setting READY goes through statusListener, which stamps a change even though
					// nothing was downloaded.
					cacheMap.setStatus(link, CacheItem.Status.READY);
					notifyAlreadyInCache(link, path);
					return true;
				}
			}
			// Not in cache, fetch it
			if (NetworkUtil.isAvailable()) {
				// QUEUED is set before the downloader starts, so listeners see it ahead of the
				// DOWNLOADING status.
				cacheMap.setStatus(link, CacheItem.Status.QUEUED);
				// Make sure directory exists
				(new File(cacheMap.getDirectory())).mkdirs();
				// Construct file path
				String path = cacheMap.createPath(link);
				// The map creates the path and stores it; TO_PATH then reads it back from the map,
				// so the map and the downloader agree on the target.
				cacheMap.setPath(link, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FROM_URI", link);
				intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.TO_PATH", cacheMap.getPath(link));
				intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The overwrite argument only decides whether the cached-file check above is
				// skipped, and the downloader always receives false here.
				intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.OVERWRITE", false);
				ArrayList<String> list = new ArrayList<>(); // List of unacceptable mime types
				list.add("text/html");
				intent.putStringArrayListExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.UNACCEPTABLE_MIME_TYPES", list);
				// The notification starts and the counter rises before the downloader service
				// starts, so a result cannot arrive while the counter is still zero.
				startDownloadNotification(
						getNotificationBuilder()
						.setContentText("")
						.build());
				startService(intent);
				// Recorded after startService, so a second call for the same link returns true at
				// the top instead of queuing a duplicate.
				addPending(link);
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs a map, a non-empty link, network access and a cached entry, otherwise it returns
	 * false; once these checks pass it returns true even though the file is deleted later, on
	 * another thread, and the result arrives as a broadcast.
	 */
	public final boolean deleteFromCache(String link) {
		if (cacheMap != null && link != null && link.length() > 0 && NetworkUtil.isAvailable()
				&& cacheMap.isCached(link)) {
			String path = cacheMap.getPath(link);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The callback runs after the asynchronous delete; only a successful delete
					// clears the cached flag and sends DELETED.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

						@Override
						public final void onDeleteResult(boolean deleted) {
							if (deleted) {
								cacheMap.setCached(link, false);
								cacheMap.setStatus(link, CacheItem.Status.READY);
								broadcastDeleted(link, path);
							}
							else {
								broadcastErrorMessage(link, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				}
				else {
					// A file that has already gone is marked uncached and READY at once, with no
					// DELETED broadcast.
					cacheMap.setCached(link, false);
					cacheMap.setStatus(link, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no map.
	 */
	public final CacheItem getItem(String link) {
		if (this.cacheMap != null) {
			return this.cacheMap.getItem(link);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String link) {
		if (this.cacheMap != null) {
			return this.cacheMap.hasItem(link);
		}
		return false;
	}

	public final boolean isCached(String link) {
		if (this.cacheMap != null) {
			return this.cacheMap.isCached(link);
		}
		return false;
	}

	public final String getPath(String link) {
		if (this.cacheMap != null) {
			return this.cacheMap.getPath(link);
		}
		return "";
	}

	public final String getFileName(String link) {
		if (this.cacheMap != null) {
			return this.cacheMap.getFileName(link);
		}
		return "";
	}

	/**
	 * Empty names and a repeat of the name already loading are ignored; a queued request for the
	 * same name is cleared, since this load covers it.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME", filename);
			this.loadingFilename = filename;
			this.startService(intent);
			if (filename.equals(this.queuedFilename)) {
				this.queuedFilename = "";
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that holds this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Low importance with no lock-screen content, badge, lights or vibration keeps the
			// download progress notification quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The EMPTY shared map is replaced so that this service never writes into it.
		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
			this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		this.cacheMap.statusListener = statusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.m.arrafifrajendra.lagusundapopuleroffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.m.arrafifrajendra.lagusundapopuleroffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.m.arrafifrajendra.lagusundapopuleroffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.m.arrafifrajendra.lagusundapopuleroffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.m.arrafifrajendra.lagusundapopuleroffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			this.localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			this.localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Starting with empty in-flight names lets the first save or load of any file go
			// ahead.
			this.savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			this.localBroadcastManager.registerReceiver(loaderReceiver, filter);
			this.loadingFilename = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			this.localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no broadcast reaches the service while it tears
		// down.
		if (this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			// Clearing savingFilename before saveIfChanged below means a save left over from
			// earlier cannot block the final save of the same file.
			this.savingFilename = "";
		}
		if (this.loaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// Runs before cacheMap is set to null, because the save needs the current map and
		// filename.
		saveIfChanged();
		if (this.cacheMap != null) {
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		// From here on every delegating method returns its empty result or does nothing.
		this.cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY, returned below, means the system does not restart the service with a
		// null intent after killing it.
		String action = intent.getAction();
		if (action.equals("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.action.START")) {
		}
		else if (action.equals("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.action.SAVE_CACHE")) {
			// File to save to
			String fname = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME");
			// An empty FILENAME falls back to currentFilename; if both are empty, startSaver
			// ignores the request.
			if ((fname == null || fname.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
				fname = this.currentFilename;
			}
			boolean changedOnly = intent.getBooleanExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED the save runs unconditionally; with it, the save runs only
			// when hasChanged reports a change since the last confirmed save.
			if (!changedOnly || hasChanged()) {
				// Save to file
				saveCache(fname);
			}
		}
		else if (action.equals("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.action.LOAD_CACHE")) {
			// File to load from (only one allowed)
			String fname = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME");
			if ((fname == null || fname.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
				fname = this.currentFilename;
			}
			// loadCache drops an empty name and a name that is already loading.
			loadCache(fname);
		}
		else if (action.equals("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.action.DOWNLOAD")) {
			// The intent extras map one to one onto the four-argument download method, with false
			// and null as defaults.
			this.download(intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FROM_URI"),
					intent.getBooleanExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.action.DELETE")) {
			this.deleteFromCache(intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}


	/**
	 * Reacts only to results for savingFilename, so a late broadcast from an earlier save cannot
	 * clear the name of a newer one; every outcome frees the name and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fname = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME");
				if (fname != null && fname.equals(savingFilename)) {
					// Update save timestamp
					lastSaveTime = System.currentTimeMillis();
					// The save is confirmed only after lastSaveTime is stamped, so hasChanged
					// turns false until the next status change.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME", fname);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					// Cleared so that the same file can be saved again.
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fname = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME");
				if (fname != null && fname.equals(savingFilename)) {
					broadcastCancelled(fname);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fname = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME");
				if (fname != null && fname.equals(savingFilename)) {
					// The generic error carries an empty FILE value and no message.
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's results; a normal load adopts the loaded map only when it is for
	 * currentFilename, while a merge-and-delete load folds another cache file into the current
	 * one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Receives cache loader broadcasts
			String action = intent.getAction();
			if ("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fname = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME");
				// Check if we're MERGING two cache files
				if (null != fname && !fname.isEmpty()) {
					// In merge-and-delete mode the other file's map is merged with the current one
					// and adopted, its stored file is deleted and marked as not found, and its
					// registry entry is removed.
					boolean mergeAndDelete = intent.getBooleanExtra(
							"com.m.arrafifrajendra.lagusundapopuleroffline.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean mergedAndDeleted = false;
						// A request naming the current file itself merges nothing and sends no
						// LOADED broadcast.
						if (fname.length() > 0 && !fname.equals(currentFilename)) {
							AudioCacheMap srcCache = AudioCacheService.getCacheMap(fname);
							if (null != srcCache) {
								srcCache.deleteListener = deleteListener;
								srcCache.statusListener = statusListener;
								if (srcCache != cacheMap && cacheMap != null) {
									// The current map is passed to the source map's merge method,
									// and the source map then becomes the current map.
									srcCache.merge(cacheMap);
								}
								cacheMap = srcCache;

								// The adopted map is registered under currentFilename, so lookups
								// and later saves for the current file reach the merged data.
								AudioCacheService.registerCacheMap(currentFilename, cacheMap);

								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the cache file is kept.
								File srcFile = getFileStreamPath(fname);
								String filePath = srcFile.getAbsolutePath();
								if (srcFile.exists()) {
									// The delete result is ignored; the not-found flag and the
									// registry removal below happen whatever the delete does.
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

										@Override
										public final void onDeleteResult(boolean deleted) {
										}
									});
									task.execute(filePath);
								}
								AudioCacheService.setNotFound(AudioCacheService.this, fname);
								if (AudioCacheService.cacheMaps != null) {
									AudioCacheService.cacheMaps.remove(fname);
								}
								mergedAndDeleted = true;
							}
						}
						if (mergedAndDeleted) {
							// The merge counts as a change, so the next saveIfChanged writes the
							// combined map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fname);
						}
					}
					else {
						// A load that finishes for a file other than currentFilename is ignored,
						// but frees its name for a later load. switchCacheFile with merge keeps
						// entries recorded in the placeholder map while the load was running.
						if (fname.equals(currentFilename)) {
							switchCacheFile(fname, true);
							if (fname.equals(queuedFilename)) {
								queuedFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fname);
							// Freed only after the switch, so a load for this name started during
							// the switch is still treated as a repeat and skipped.
							loadingFilename = "";
						}
						else if (fname.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fname = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME");
				// A cancellation for a name other than the one loading is ignored.
				if (fname != null && fname.equals(loadingFilename)) {
					broadcastCancelled(fname);
					loadingFilename = "";
				}
			}
			else if ("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fname = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.m.arrafifrajendra.lagusundapopuleroffline.extra.MERGE_AND_DELETE",
						false);
				// A missing source file in merge-and-delete mode is only flagged as not found; no
				// error is sent and loadingFilename is left as it is.
				if (mergeAndDelete) {
					setNotFound(AudioCacheService.this, fname);
				}
				else {
					if (fname != null && fname.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fname = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.m.arrafifrajendra.lagusundapopuleroffline.extra.MERGE_AND_DELETE",
						false);
				// Errors from merge-and-delete loads are not reported; only a failure of the load
				// in flight sends an error and frees its name.
				if (!mergeAndDelete && fname != null && fname.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which the downloader receiver starts for finished
	 * downloads that belong to a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Notify audio cache that download was completed and
				// file saved
				String key = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.KEY");
				if (null != key && !key.isEmpty()) {
					String path = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent only means autoplay does not happen;
								// the download is still reported below.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						// Only links that were pending here lower the counter, because only they
						// raised it in download.
						pendingDownloads--;
						// For example, with two downloads running the counter goes from 2 to 1 on
						// the first result and to 0 on the second, which saves the map and removes
						// the notification; the clamp keeps extra results from driving it
						// negative.
						if (pendingDownloads <= 0) {
							pendingDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						// Not pending here, only broadcast
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.KEY");
				// Cancellations for links that are not pending here are ignored; the item's status
				// is not changed by this receiver.
				if (null != url && !url.isEmpty() && isPending(url)) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					pendingDownloads--;
					if (pendingDownloads <= 0) {
						pendingDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.KEY");
				// Handled like a cancellation, and no error broadcast is sent from here.
				if (null != url && !url.isEmpty() && isPending(url)) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					pendingDownloads--;
					if (pendingDownloads <= 0) {
						pendingDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * current is true when the download was started while its cache file was current; each action
	 * is handled when current is true or when the current map already holds the link.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Track download state and results from the file downloader
			String action = intent.getAction();
			String fname = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUDIO_CACHE_FILENAME");
			// AUDIO_CACHE_FILENAME is echoed back by the downloader from the extras that download
			// put on its request.
			boolean current = (fname != null && fname.equals(currentFilename));
			if ("com.m.arrafifrajendra.lagusundapopuleroffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FROM_URI");
				if (null != key && !key.isEmpty() && (current || cacheMap.hasItem(key))) {
					String path = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.TO_PATH");
					cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
					// Adding the link to the pending set makes download return early for it, even
					// if this service instance did not start the download, though the counter is
					// not raised here.
					addPending(key);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			if ("com.m.arrafifrajendra.lagusundapopuleroffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FROM_URI");
				if (null != key && !key.isEmpty()) {
					if (current || cacheMap.hasItem(key)) {
						String path = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.TO_PATH");
						// Mark the item as cached and downloaded
						cacheMap.setCached(key, true);
						// Setting both cached and DOWNLOADED stamps lastChangeTime twice through
						// the status listener, so the new entry is saved when the counter reaches
						// zero.
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUTOPLAY",
								false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(
									"com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// clear is computed before the link leaves pendingUrls, because after the
						// removal isPending would always be false.
						boolean clear = current || isPending(key);
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						if (clear) {
							pendingDownloads--;
							if (pendingDownloads <= 0) {
								pendingDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for another cache file is handed to AudioCacheUpdater; when the
					// current map also holds the link, both this branch and the one above run.
					if (!current) {
						String path = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.TO_PATH");
						if (null != fname && !fname.isEmpty() && null != key &&
								!key.isEmpty() && null != path && !path.isEmpty()) {
							Intent updateIntent = new Intent("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							// All the downloader's extras are copied, so AUTOPLAY and
							// AUTOPLAY_INTENT travel to the updater together with the file name,
							// key and path.
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUDIO_CACHE_FILENAME", fname);
							updateIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.KEY", key);
							updateIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.m.arrafifrajendra.lagusundapopuleroffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FROM_URI");
				if (null != key && !key.isEmpty() && (current || cacheMap.hasItem(key))) {
					long nread = intent.getLongExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.TO_PATH");
					String filename = "";
					if (path != null) {
						// Takes the text after the last slash, or after the last backslash if
						// there is no slash; for example "/music/song.mp3" gives "song.mp3", and a
						// path with neither separator is used whole.
						int sp = path.lastIndexOf('/');
						if (sp < 0) {
							sp = path.lastIndexOf('\\');
						}
						if (sp >= 0) {
							filename = path.substring(sp + 1);
						}
						else {
							filename = path;
						}
					}

					// Byte counts are cast to int for the progress bar, so sizes above
					// Integer.MAX_VALUE bytes do not fit.
					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) total, (int) nread, false)
							.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place rather than a second one being posted.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.m.arrafifrajendra.lagusundapopuleroffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FROM_URI");
				if (null != key && !key.isEmpty() && (current || cacheMap.hasItem(key))) {
					// The CANCELLED status reaches listeners only through the STATUS_CHANGE
					// broadcast, since no separate cancel broadcast is sent.
					cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
					boolean clear = current || isPending(key);
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					if (clear) {
						pendingDownloads--;
						if (pendingDownloads <= 0) {
							pendingDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.m.arrafifrajendra.lagusundapopuleroffline.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FROM_URI");
				if (null != key && !key.isEmpty() && (current || cacheMap.hasItem(key))) {
					cacheMap.setStatus(key, CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is passed on with the link, and
					// otherwise the generic error with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(key, errorMessage);
					}
					else {
						broadcastError();
					}
					boolean clear = current || isPending(key);
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					// As in the other handlers, only a download that is current or was pending
					// here lowers the counter.
					if (clear) {
						pendingDownloads--;
						if (pendingDownloads <= 0) {
							pendingDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}

				}
			}
		}
	}
}
