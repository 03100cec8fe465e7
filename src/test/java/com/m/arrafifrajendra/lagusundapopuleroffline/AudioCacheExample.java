/*
 * Runs under Robolectric, so the service works without a device. ServiceHost supplies the bound
 * service, sends the intents and records the broadcasts that come back. settle is called after a
 * switch so that the answer is in before any intent is sent.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

import static com.m.arrafifrajendra.lagusundapopuleroffline.ServiceHost.EXTRA;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Starts AudioCacheService as an app in the package would: binds to it, switches it to the cache
 * file -Dcache when given, and sends it the intents of -Dintents in order, each ACTION=value
 * (DOWNLOAD and DELETE take the link, SAVE_CACHE and LOAD_CACHE the file name). It prints the
 * AudioCache broadcasts that came back and each link's item. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

	@Test
	public void run() throws Exception {
		ServiceHost host = new ServiceHost();
		String cache = System.getProperty("cache", "");
		if (!cache.isEmpty()) {
			host.service.switchCacheFile(cache, false);
			host.settle();
		}
		// A LinkedHashSet prints each link once, in the order it was first given.
		Set<String> links = new LinkedHashSet<>();
		for (String given : System.getProperty("intents", "").split(",")) {
			if (given.isEmpty()) {
				continue;
			}
			String[] pair = given.split("=", 2);
			String action = pair[0];
			String value = (pair.length > 1) ? pair[1] : "";
			boolean link = action.equals("DOWNLOAD") || action.equals("DELETE");
			if (link) {
				links.add(value);
			}
			host.send(ServiceHost.intent(action).putExtra(EXTRA + (link ? "FROM_URI" : "FILENAME"), value));
		}
		for (Intent intent : host.broadcasts) {
			// The action is cut to the part after .broadcast., and each extra's key loses the
			// common prefix.
			StringBuilder line = new StringBuilder(intent.getAction().replaceFirst(".*\\.broadcast\\.", ""));
			for (String key : intent.getExtras().keySet()) {
				line.append(' ').append(key.replace(EXTRA, "")).append('=').append(intent.getExtras().get(key));
			}
			System.out.println(line);
		}
		for (String link : links) {
			CacheItem item = host.service.getItem(link);
			System.out.println(link + ": status=" + item.getStatus() + " cached=" + item.isCached() + " path=" + item.getPath());
		}
	}
}
