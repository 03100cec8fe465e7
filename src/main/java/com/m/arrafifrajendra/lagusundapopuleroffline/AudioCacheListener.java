/*
 * Declares the callback a cache map uses to report each item's new status.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

public interface AudioCacheListener {

	interface StatusListener {
		void onStatusChanged(String url, CacheItem.Status status);
	}
}
