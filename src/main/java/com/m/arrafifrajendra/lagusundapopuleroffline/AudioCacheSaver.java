/*
 * Persists a registered cache map on the IntentService's worker thread, then broadcasts the result
 * with the file name. A name with no registered map gives ERROR without touching the disk. The
 * service stays in the foreground while it works. Its static helpers are shared: AudioCacheUpdater
 * uses startForeground, and AudioCacheUpdater and the tests both use write.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must show a notification while it works.
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME");
		AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
		// Starts as ERROR and becomes SAVED only once write returns, so a missing map and a failed
		// write both report ERROR.
		String action = "com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheSaver.broadcast.ERROR";
		if (audioCacheMap != null) {
			try {
				write(this, filename, audioCacheMap);
				action = "com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException e) {
			}
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// Removes the notification shown in onCreate once the queued intents are done.
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * The notification of the services that AudioCacheService starts with startForegroundService.
	 * It uses the channel that AudioCacheService creates.
	 */
	static void startForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
		service.startForeground(R.id.audio_cache_notification, notification);
	}

	static void write(Context context, String filename, AudioCacheMap audioCacheMap) throws IOException {
		// MODE_PRIVATE replaces any earlier contents, and try-with-resources closes the stream
		// even when writeTo throws.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			audioCacheMap.writeTo(out);
		}
	}
}
