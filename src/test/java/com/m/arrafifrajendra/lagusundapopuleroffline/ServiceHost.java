/*
 * The constructor must run before any send: it clears the LocalBroadcastManager singleton, hands
 * AsyncTasks to counted threads, registers a receiver for the AudioCache actions, then creates
 * AudioCacheService and takes the instance from its binder. send calls onStartCommand directly and
 * then settle, which alternates between idling the main looper and building each service that
 * startService queued, until nothing is running. The broadcasts and started lists grow across
 * sends, so callers use last() or clear them between steps.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the host's part for AudioCacheService under Robolectric, as Android would in a new app
 * process: it creates and binds the service, sends it intents, creates and starts each service
 * that the code starts, runs the main looper until their work is done, and keeps the AudioCache
 * broadcasts that come back.
 */
final class ServiceHost {

	static final String EXTRA = "com.m.arrafifrajendra.lagusundapopuleroffline.extra.";

	final Application application = RuntimeEnvironment.getApplication();
	final ServiceController<AudioCacheService> controller;
	final AudioCacheService service;
	/** The AudioCache broadcasts, in the order they came. */
	final List<Intent> broadcasts = new ArrayList<>();
	/** The intents of the services that the code started. */
	final List<Intent> started = new ArrayList<>();

	/**
	 * Controllers of started services, kept until each stops itself.
	 */
	private final List<ServiceController<? extends Service>> running = new ArrayList<>();
	/**
	 * Changed from worker threads, hence atomic.
	 */
	private final AtomicInteger tasks = new AtomicInteger();

	@SuppressWarnings("unchecked")
	ServiceHost() throws ReflectiveOperationException {
		// A new process has no LocalBroadcastManager yet, so no receiver of an earlier service.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		// The field is private, so access must be opened before it is set.
		instance.setAccessible(true);
		instance.set(null, null);
		// AsyncTasks run on threads of their own, counted so that settle() can wait for them.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Counted before the thread starts, so settle never sees zero between submission and
			// start.
			this.tasks.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				}
				finally {
					// In finally so a task that throws still lowers the count; otherwise settle
					// would wait until its deadline.
					this.tasks.decrementAndGet();
				}
			}).start();
		});
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
				"STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED"}) {
			filter.addAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.broadcast." + name);
		}
		// An intent that carries categories matches only a filter that lists each of them, so
		// broadcasts carrying the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.application).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// LocalBroadcastManager delivers through the main looper, so this list fills while
				// settle idles it.
				broadcasts.add(intent);
			}
		}, filter);
		this.controller = Robolectric.buildService(AudioCacheService.class).create();
		// The binder is cast to ServiceBinder without a check, hence the suppression above.
		this.service = ((ServiceBinder<AudioCacheService>) this.controller.get()
				.onBind(new Intent(this.application, AudioCacheService.class))).getService();
	}

	static Intent intent(String action) {
		return new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class)
				.setAction("com.m.arrafifrajendra.lagusundapopuleroffline.AudioCache.action." + action);
	}

	/**
	 * Sends the intent to the service, then lets the work it starts finish.
	 */
	void send(Intent intent) {
		// Flags 0 and start id 1 on every send.
		this.service.onStartCommand(intent, 0, 1);
		settle();
	}

	/**
	 * The last AudioCache broadcast of that name, or null.
	 */
	Intent last(String name) {
		Intent found = null;
		for (Intent intent : this.broadcasts) {
			// Keeps scanning so the latest match wins.
			if (intent.getAction().endsWith(".broadcast." + name)) {
				found = intent;
			}
		}
		return found;
	}

	/**
	 * Starts each service that was started, and runs the main looper, until the started services
	 * have stopped themselves and no AsyncTask is left.
	 */
	void settle() {
		// After 20 seconds without settling, the test fails instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Sampled before the looper runs and again after; if work was still busy at the first
			// sample, the loop idles once more so messages it posted while ending are delivered
			// before returning.
			boolean busy = busy();
			shadowOf(Looper.getMainLooper()).idle();
			// Each call takes the next queued startService intent, or null when none is left.
			Intent intent = shadowOf(this.application).getNextStartedService();
			if (intent != null) {
				this.started.add(intent);
				try {
					Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					// Builds the named service with its intent and runs onCreate and
					// onStartCommand, as the system would.
					this.running.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
				}
				catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			else if (!busy && !busy()) {
				return;
			}
			else {
				try {
					// Gives worker threads time to progress before polling again.
					Thread.sleep(5);
				}
				catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("the started work did not end");
	}

	private boolean busy() {
		Iterator<ServiceController<? extends Service>> it = this.running.iterator();
		while (it.hasNext()) {
			ServiceController<? extends Service> controller = it.next();
			// A service that called stopSelf is destroyed and dropped, so it no longer counts as
			// busy.
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				it.remove();
			}
		}
		return !this.running.isEmpty() || this.tasks.get() > 0;
	}
}
