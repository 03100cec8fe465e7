/*
 * Checks without Android that merge replaces an existing item with the other map's item for the
 * same link, while items only in this map stay.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioCacheMapTest {

	@Test
	public void mergeKeepsTheOtherMapsItem() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setStatus("a", CacheItem.Status.ERROR);
		map.setStatus("b", CacheItem.Status.ERROR);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setStatus("a", CacheItem.Status.DOWNLOADED);
		map.merge(other);
		assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("a").getStatus());
		assertEquals(CacheItem.Status.ERROR, map.getItem("b").getStatus());
	}
}
