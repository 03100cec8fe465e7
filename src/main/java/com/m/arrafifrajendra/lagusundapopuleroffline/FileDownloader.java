/*
 * Downloads on the IntentService's worker thread, so intents queue and run one after another.
 * onHandleIntent announces DOWNLOADING and lets fetch do the request and the copy. A null result
 * becomes DOWNLOADED; a message or an IOException becomes ERROR with ERROR_MESSAGE. Every
 * broadcast carries the link, the target path and the cache file name, so listeners can tell
 * downloads apart.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches each link it is started with into its file, one after another, and reports through
 * local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR.
 */
public class FileDownloader extends IntentService {

	/**
	 * PROGRESS goes out each time this many more bytes have arrived.
	 */
	private static final long PROGRESS_STEP = 65536;

	/**
	 * Set in onCreate, which runs before any onHandleIntent, so it is never null when used.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String link = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FROM_URI");
		String path = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.TO_PATH");
		this.localBroadcastManager.sendBroadcast(state(intent, "DOWNLOADING"));
		String errorMessage;
		try {
			errorMessage = fetch(intent, link, path);
		}
		catch (IOException e) {
			errorMessage = "Unable to download " + link + ": " + e;
		}
		if (errorMessage == null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.FileDownloader.broadcast.DOWNLOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// DOWNLOADED copies every extra of the request, not only the three that state copies,
			// so extras such as AUTOPLAY reach the listener.
			broadcastIntent.putExtras(intent);
			this.localBroadcastManager.sendBroadcast(broadcastIntent);
		}
		else {
			Intent broadcastIntent = state(intent, "ERROR");
			broadcastIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.ERROR_MESSAGE", errorMessage);
			this.localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Returns null when the file is complete, else why the server's answer was refused. A failed
	 * write removes the partly written file.
	 */
	private String fetch(Intent intent, String link, String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
		try {
			connection.setRequestProperty("Accept",
					intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.ACCEPT_HEADER"));
			int status = connection.getResponseCode();
			// Only 2xx codes go on. A 304 or a 404 returns a message before any file is opened, so
			// the target path is left as it was.
			if (status < 200 || status > 299) {
				return "Unable to download " + link + ": HTTP status " + status;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(
					"com.m.arrafifrajendra.lagusundapopuleroffline.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are stripped before the lookup, so audio/mpeg; charset=x is checked as
			// audio/mpeg. A missing content type or a missing list lets the download go ahead.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				return "Unable to download " + link + ": unacceptable content type " + type;
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
				byte[] buffer = new byte[8192];
				long nread = 0;
				long reported = 0;
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
					nread += n;
					// Progress is counted from the last report, not against total. With full
					// 8192-byte reads, a report goes out every eighth read, at 65536, 131072 and
					// so on, and a file under 65536 bytes gives none.
					if (nread - reported >= PROGRESS_STEP) {
						reported = nread;
						Intent broadcastIntent = state(intent, "PROGRESS");
						broadcastIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.PROGRESS_BYTES", nread);
						broadcastIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.TOTAL_BYTES", total);
						this.localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			catch (IOException e) {
				// This also catches failures to open either stream, when there may be no file to
				// delete. Rethrowing lets onHandleIntent report ERROR.
				new File(path).delete();
				throw e;
			}
			return null;
		}
		finally {
			// Runs on every return and throw, the early refusals above included.
			connection.disconnect();
		}
	}

	/**
	 * A broadcast of the given state with the link, its path and its cache file's name.
	 */
	private static Intent state(Intent intent, String state) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.FileDownloader.broadcast." + state);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A missing extra is copied as null, so all three keys are always present.
		for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
			extra = "com.m.arrafifrajendra.lagusundapopuleroffline.extra." + extra;
			broadcastIntent.putExtra(extra, intent.getStringExtra(extra));
		}
		return broadcastIntent;
	}
}
