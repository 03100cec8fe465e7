/*
 * Handles, on its worker thread, a finished download whose cache file is not the one in use. It
 * takes that file's map, marks the link as downloaded and writes the whole map back. It then
 * broadcasts SAVED with the path and autoplay extras, or ERROR with only the key if any step
 * fails. Like the saver, it runs in the foreground and removes its notification in onDestroy.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that belongs to another cache file than the one in use: KEY becomes cached
 * at PATH with status DOWNLOADED in the file AUDIO_CACHE_FILENAME, which is then written.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must show a notification while it works.
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored, and no broadcast is sent.
		if (!"com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.KEY");
		String path = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.PATH");
		Intent broadcastIntent = new Intent();
		// The broadcast starts as ERROR and is switched to SAVED only after the write succeeds, so
		// an IOException falls through to the ERROR send below.
		broadcastIntent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.KEY", key);
		try {
			// The file's registered map, else the file itself, else a new map for it.
			AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
			if (audioCacheMap == null) {
				try {
					audioCacheMap = AudioCacheLoader.read(this, filename);
				}
				catch (FileNotFoundException e) {
					// A missing file is not an error: the link starts a new map, and the write
					// below creates the file.
					audioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Each setter creates the item if needed and may evict the least recently used one.
			// setStatus comes last, so a status listener sees the path and the cached flag already
			// set.
			audioCacheMap.setPath(key, path);
			audioCacheMap.setCached(key, true);
			audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, audioCacheMap);
			broadcastIntent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheUpdater.broadcast.SAVED");
			broadcastIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.PATH", path);
			broadcastIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUTOPLAY", intent.getBooleanExtra(
					"com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUTOPLAY", false));
			broadcastIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(
					"com.m.arrafifrajendra.lagusundapopuleroffline.extra.AUTOPLAY_INTENT"));
		}
		catch (IOException e) {
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
