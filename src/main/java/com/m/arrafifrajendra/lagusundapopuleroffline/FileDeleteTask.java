/*
 * Wraps one File.delete in an AsyncTask and passes the result to DeleteCallback. Only the first
 * path given to execute is used, and a null callback drops the result.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute(path) off the main thread and reports the
 * outcome on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleteResult(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (this.callback != null) {
			this.callback.onDeleteResult(deleted);
		}
	}
}
