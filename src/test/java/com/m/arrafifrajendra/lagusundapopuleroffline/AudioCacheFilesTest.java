/*
 * Checks under Robolectric how AudioCacheService uses its cache files through the loader, the
 * saver and the updater. The tests cover a save and load round trip, an unreadable file, merging
 * an old file, saving on destroy and recording a download for another cache file. Each test builds
 * its own ServiceHost and calls settle after anything that starts a service, so the broadcasts are
 * in before the assertions.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

import static com.m.arrafifrajendra.lagusundapopuleroffline.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

	private static final String LINK = "http://127.0.0.1/music/";

	@Test
	public void savesAndLoadsACacheFile() throws Exception {
		ServiceHost host = new ServiceHost();
		host.service.switchCacheFile("songs", false);
		host.settle();
		// Switching to a name that has no file yet ends in an ERROR broadcast whose FILE extra is
		// empty.
		assertEquals("", host.last("ERROR").getStringExtra(EXTRA + "FILE"));
		// setPath is package-private, so it goes through the service's map. b.mp3 is created by
		// setStatus alone and stays uncached.
		host.service.cacheMap.setPath(LINK + "a.mp3", "/music/a.mp3");
		host.service.setCached(LINK + "a.mp3", true);
		host.service.setLengthAndStatus(LINK + "a.mp3", 7, CacheItem.Status.DOWNLOADED);
		host.service.setStatus(LINK + "b.mp3", CacheItem.Status.ERROR);
		host.send(ServiceHost.intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "songs"));
		assertEquals("songs", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// started is cleared so the assertion sees only this SAVE_CACHE. With ONLY_IF_CHANGED and
		// no change since the last save, no service is started.
		host.started.clear();
		host.send(ServiceHost.intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertTrue(host.started.isEmpty());

		// Unregistering the name makes the fresh host's switch go through the loader and the file
		// on disk.
		AudioCacheService.registerCacheMap("songs", null);
		ServiceHost fresh = new ServiceHost();
		fresh.service.switchCacheFile("songs", false);
		fresh.settle();
		assertEquals("songs", fresh.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		CacheItem a = fresh.service.getItem(LINK + "a.mp3");
		assertEquals("/music/a.mp3", a.getPath());
		assertTrue(a.isCached());
		// length has no getter, so it is read directly. The saved 7 survives the round trip.
		assertEquals(7, a.length);
		assertEquals(CacheItem.Status.DOWNLOADED, a.getStatus());
		assertFalse(fresh.service.isCached(LINK + "b.mp3"));
		assertEquals(CacheItem.Status.ERROR, fresh.service.getItem(LINK + "b.mp3").getStatus());

		// A file that cannot be read gives an error, as a missing one does.
		try (OutputStream out = fresh.application.openFileOutput("broken", Context.MODE_PRIVATE)) {
			out.write("not a cache".getBytes());
		}
		fresh.broadcasts.clear();
		fresh.send(ServiceHost.intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken"));
		assertNotNull(fresh.last("ERROR"));
		assertNull(fresh.last("LOADED"));

		// A load of a file not in use frees its name for the next one.
		AudioCacheSaver.write(fresh.application, "other", fresh.service.cacheMap);
		fresh.send(ServiceHost.intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
		// started is cleared between the two loads, so the assertion sees only what the second one
		// starts.
		fresh.started.clear();
		fresh.send(ServiceHost.intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
		assertFalse(fresh.started.isEmpty());
	}

	@Test
	public void mergesAnOldCacheFileIntoTheCurrentOne() throws Exception {
		ServiceHost host = new ServiceHost();
		// The old file is written with the saver's helper, so it exists before the service ever
		// sees its name.
		AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		old.setStatus(LINK + "old.mp3", CacheItem.Status.DOWNLOADED);
		AudioCacheSaver.write(host.application, "old", old);
		host.service.switchCacheFile("current", false);
		host.settle();
		host.service.setStatus(LINK + "new.mp3", CacheItem.Status.READY);

		// gone has no file, so the loader answers FILE_NOT_FOUND for it. Both names end up with a
		// notfound_ preference, and the file for old is deleted once its items are merged.
		for (String name : new String[] {"old", "gone"}) {
			host.application.startService(new Intent(host.application, AudioCacheLoader.class)
					.putExtra(EXTRA + "FILENAME", name)
					.putExtra(EXTRA + "MERGE_AND_DELETE", true));
			host.settle();
		}
		assertTrue(host.service.hasItem(LINK + "old.mp3"));
		assertTrue(host.service.hasItem(LINK + "new.mp3"));
		// Merging keeps the service's own map registered under current, and nothing stays
		// registered under old.
		assertSame(host.service.cacheMap, AudioCacheService.getCacheMap("current"));
		assertNull(AudioCacheService.getCacheMap("old"));
		assertFalse(host.application.getFileStreamPath("old").exists());
		SharedPreferences prefs = host.application.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("notfound_old", false));
		assertTrue(prefs.getBoolean("notfound_gone", false));
	}

	@Test
	public void stopSavesTheChangedCacheAndDetachesIt() throws Exception {
		ServiceHost host = new ServiceHost();
		host.service.switchCacheFile("stopped", false);
		host.settle();
		host.service.setStatus(LINK + "a.mp3", CacheItem.Status.READY);
		AudioCacheMap map = host.service.cacheMap;
		// Destroying the service with an unsaved change starts the saver last, and the file it
		// writes holds the new item.
		host.controller.destroy();
		host.settle();
		assertEquals(AudioCacheSaver.class.getName(), host.started.get(host.started.size() - 1).getComponent().getClassName());
		assertTrue(AudioCacheLoader.read(host.application, "stopped").hasItem(LINK + "a.mp3"));
		host.broadcasts.clear();
		// After destroy, changes to the old map bring no broadcast, so the service no longer
		// listens to it.
		map.setStatus(LINK + "a.mp3", CacheItem.Status.ERROR);
		host.settle();
		assertTrue(host.broadcasts.isEmpty());
	}

	@Test
	public void recordsADownloadOfAnotherCacheFile() throws Exception {
		ServiceHost host = new ServiceHost();
		host.service.switchCacheFile("in use", false);
		host.settle();
		PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		// The DOWNLOADED broadcast names a cache file other than the one in use, so
		// AudioCacheUpdater records it instead of the service's map.
		LocalBroadcastManager.getInstance(host.application).sendBroadcast(
				new Intent("com.m.arrafifrajendra.lagusundapopuleroffline.FileDownloader.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FROM_URI", LINK + "a.mp3")
				.putExtra(EXTRA + "TO_PATH", "/music/a.mp3")
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere")
				.putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		host.settle();
		assertEquals(AudioCacheUpdater.class.getName(), host.started.get(host.started.size() - 1).getComponent().getClassName());
		CacheItem item = AudioCacheLoader.read(host.application, "elsewhere").getItem(LINK + "a.mp3");
		assertTrue(item.isCached());
		assertEquals("/music/a.mp3", item.getPath());
		assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
		assertEquals(LINK + "a.mp3", host.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// The autoplay PendingIntent ends up sent: its play broadcast is the first one the
		// application recorded.
		assertEquals("play", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
		// The link goes only to elsewhere's file. The map in use never gets it.
		assertFalse(host.service.hasItem(LINK + "a.mp3"));
	}
}
