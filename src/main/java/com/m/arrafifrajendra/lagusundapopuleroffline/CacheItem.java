/*
 * Holds one link's record in package-private mutable fields, shown read-only to other packages
 * through the getters. A new item is READY and uncached, with an empty path and a length of 0.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

/**
 * One link in the cache. Its fields are changed only by AudioCacheMap, under the map's lock.
 */
public class CacheItem {

	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	final String url;
	String path = "";
	int length;
	Status status = Status.READY;
	boolean cached;

	CacheItem(String url) {
		this.url = url;
	}

	/**
	 * The item given for a link the cache does not hold.
	 */
	static CacheItem empty() {
		return new CacheItem("");
	}

	public final String getPath() {
		return this.path;
	}

	public final Status getStatus() {
		return this.status;
	}

	public final boolean isCached() {
		return this.cached;
	}
}
