/*
 * Exercises the download path end to end against a local HTTP server: each test builds a
 * ServiceHost, sends DOWNLOAD intents through it, and once the started work has settled checks the
 * cache items, the files on disk and the AudioCache broadcasts. A new server on a free port is
 * started before each test and stopped after it. One test covers a fresh download with autoplay, a
 * repeat that finds the file already cached, and an overwrite; the other covers three ways a
 * download fails.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

import static com.m.arrafifrajendra.lagusundapopuleroffline.ServiceHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	/**
	 * Filled with (byte) i, so values run 0..127 then -128..-1 and repeat, e.g. i = 300 gives 44;
	 * a dropped or reordered chunk would change the bytes compared at the end.
	 */
	private final byte[] song = new byte[200000];
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		for (int i = 0; i < this.song.length; i++) {
			this.song[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, read back below to build the base link.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath();
			// A path such as "missing" gets 404 yet still gets the song bytes as audio/mpeg, so
			// that failure can come only from the status.
			int status = name.endsWith(".mp3") || name.endsWith(".html") ? 200 : 404;
			byte[] body = name.endsWith(".html") ? "<html></html>".getBytes() : this.song;
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Passing the body length sends a fixed Content-Length.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		this.server.start();
		// Ends with a slash so file names can be appended directly.
		this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		this.server.stop(0);
	}

	private static Intent download(String link) {
		return ServiceHost.intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", link);
	}

	@Test
	public void downloadsIntoTheCacheAndThenFindsItThere() throws Exception {
		ServiceHost host = new ServiceHost();
		// Checked below as the first broadcast sent through the application, which shows autoplay
		// fired.
		PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		host.send(download(this.base + "a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		host.send(download(this.base + "b.mp3"));

		for (String link : new String[] {this.base + "a.mp3", this.base + "b.mp3"}) {
			CacheItem item = host.service.getItem(link);
			assertTrue(item.isCached());
			assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
			// The expected path is the cache directory plus the link's last segment, e.g. "a.mp3".
			assertEquals(new File(host.service.getCacheDirectory(), link.substring(link.lastIndexOf('/') + 1)).getPath(), item.getPath());
			assertArrayEquals(this.song, Files.readAllBytes(new File(item.getPath()).toPath()));
		}
		Intent downloaded = host.last("DOWNLOADED");
		assertEquals(this.base + "b.mp3", downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(host.service.getPath(this.base + "b.mp3"), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals("play", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
		// Holds only after both downloads have ended.
		assertTrue(shadowOf(host.service).isForegroundStopped());

		// Already cached: no fetch, and the foreground stays stopped.
		host.started.clear();
		// started was emptied just before, so an empty list afterwards shows no service was
		// started for this request.
		host.send(download(this.base + "a.mp3"));
		assertEquals(this.base + "a.mp3", host.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		// A cache hit leaves the item READY rather than DOWNLOADED.
		assertEquals(CacheItem.Status.READY, host.service.getItem(this.base + "a.mp3").getStatus());
		assertTrue(host.started.isEmpty());
		assertTrue(shadowOf(host.service).isForegroundStopped());

		// Overwrite fetches it again.
		host.send(download(this.base + "a.mp3").putExtra(EXTRA + "OVERWRITE", true));
		// First entry since the clear, so it is the service started for this overwrite.
		assertEquals(FileDownloader.class.getName(), host.started.get(0).getComponent().getClassName());
		assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(this.base + "a.mp3").getStatus());
	}

	@Test
	public void failedDownloadsReportTheirError() throws Exception {
		int closedPort;
		// The socket is closed at once, leaving a port with nothing listening so the connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		ServiceHost host = new ServiceHost();
		// An HTML page with status 200, a 404, and a refused connection.
		for (String link : new String[] {this.base + "page.html", this.base + "missing", "http://127.0.0.1:" + closedPort + "/c.mp3"}) {
			host.send(download(link));
			Intent error = host.last("ERROR");
			assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			assertEquals(link, error.getStringExtra(EXTRA + "FILE"));
			assertEquals(CacheItem.Status.ERROR, host.service.getItem(link).getStatus());
			// A failed download must leave no file at the item's path.
			assertFalse(new File(host.service.getPath(link)).isFile());
		}
		assertFalse(host.service.download(""));
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}
}
