/*
 * Runs on the IntentService's worker thread, one intent at a time. It reads the named private file
 * into a fresh map of the default size, hands that map to AudioCacheService.registerCacheMap and
 * broadcasts the outcome locally with the file name, so the service can react.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is handed back as it was given.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME");
		String action;
		try {
			// registerCacheMap is reached only when read returns, so a missing or unreadable file
			// never registers anything under that name.
			AudioCacheService.registerCacheMap(filename, read(this, filename));
			action = "LOADED";
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it has to be caught first to be told
			// apart from other read failures.
			action = "FILE_NOT_FOUND";
		}
		catch (IOException e) {
			action = "ERROR";
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCacheLoader.broadcast." + action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.m.arrafifrajendra.lagusundapopuleroffline.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
				"com.m.arrafifrajendra.lagusundapopuleroffline.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		// The map has no delete listener, so items it drops while being filled delete their cached
		// files without telling anyone.
		AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (InputStream in = context.openFileInput(filename)) {
			audioCacheMap.readFrom(in);
		}
		return audioCacheMap;
	}
}
