/*
 * Tests the bound AudioCacheService under Robolectric. It covers item queries, DELETE for a
 * present, an already missing and an undeletable file, and eviction past the default cache size.
 * cacheFile marks links cached with a real empty file in the service's cache folder, so deletions
 * can be seen on disk.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

import static com.m.arrafifrajendra.lagusundapopuleroffline.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String LINK = "http://127.0.0.1/music/song.mp3";

	/**
	 * A cached link whose file is in the cache folder.
	 */
	private static File cacheFile(ServiceHost host, String link, String name) throws Exception {
		File file = new File(host.service.getCacheDirectory(), name);
		// The results of mkdirs and createNewFile are ignored, so a file left from an earlier step
		// is reused as it is.
		file.getParentFile().mkdirs();
		file.createNewFile();
		host.service.cacheMap.setPath(link, file.getPath());
		host.service.setCached(link, true);
		return file;
	}

	@Test
	public void boundServiceAnswersForItsItems() throws Exception {
		ServiceHost host = new ServiceHost();
		// Creating the service also creates the audio_cache channel that the foreground
		// notifications use.
		assertNotNull(host.application.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
		File file = cacheFile(host, LINK, "song.mp3");
		host.service.setStatus(LINK, CacheItem.Status.DOWNLOADED);
		host.send(ServiceHost.intent("START"));

		Intent change = host.last("STATUS_CHANGE");
		assertEquals("DOWNLOADED", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals(LINK, change.getStringExtra(EXTRA + "FILE"));
		assertTrue(host.service.isCached(LINK));
		assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(LINK).getStatus());
		assertEquals(file.getPath(), host.service.getPath(LINK));
		assertEquals("song.mp3", host.service.getFileName(LINK));
		// An unknown link is not added by these lookups, and it gives the empty item with an empty
		// path.
		assertFalse(host.service.hasItem(LINK + "?other"));
		assertEquals("", host.service.getItem(LINK + "?other").getPath());
	}

	@Test
	public void deletesFromTheCache() throws Exception {
		ServiceHost host = new ServiceHost();
		File file = cacheFile(host, LINK, "song.mp3");
		host.send(ServiceHost.intent("DELETE").putExtra(EXTRA + "FROM_URI", LINK));
		assertFalse(file.exists());
		assertEquals(LINK, host.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(host.service.isCached(LINK));
		// A second delete of a link that is no longer cached returns false.
		assertFalse(host.service.deleteFromCache(LINK));

		// A file that is already gone only uncaches the link.
		host.broadcasts.clear();
		cacheFile(host, LINK, "song.mp3").delete();
		// With the file already gone, deleteFromCache returns true and sends no DELETED broadcast.
		assertTrue(host.service.deleteFromCache(LINK));
		assertFalse(host.service.isCached(LINK));
		assertNull(host.last("DELETED"));

		// A file that cannot be deleted (a folder that is not empty) stays cached.
		File folder = cacheFile(host, LINK, "folder");
		// The file is replaced by a folder with content, which File.delete cannot remove.
		folder.delete();
		new File(folder, "inside").mkdirs();
		host.send(ServiceHost.intent("DELETE").putExtra(EXTRA + "FROM_URI", LINK));
		assertEquals("Unable to delete file " + folder.getPath(), host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(LINK, host.last("ERROR").getStringExtra(EXTRA + "FILE"));
		assertTrue(host.service.isCached(LINK));
	}

	@Test
	public void dropsTheLeastRecentlyUsedItemPastTheCacheSize() throws Exception {
		ServiceHost host = new ServiceHost();
		File first = cacheFile(host, LINK + "?1", "1.mp3");
		File second = cacheFile(host, LINK + "?2", "2.mp3");
		// This lookup moves ?1 after ?2 in access order, so ?2 becomes the eldest.
		host.service.getItem(LINK + "?1");
		// Items #2 up to size-1 add size-2 links, which with ?1 and ?2 fill the map exactly, so
		// the next new link pushes the count one over and evicts ?2.
		for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++) {
			host.service.setLength(LINK + "#" + i, i);
		}
		assertTrue(host.service.hasItem(LINK + "?2"));
		host.service.setLength(LINK + "#last", 1);
		host.settle();
		assertFalse(host.service.hasItem(LINK + "?2"));
		assertFalse(second.exists());
		assertEquals(second.getPath(), host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(first.exists());
	}
}
