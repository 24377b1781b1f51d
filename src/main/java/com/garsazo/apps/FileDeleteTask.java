package com.garsazo.apps;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and hands the result to the callback. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCompleteCallback callback;

	public FileDeleteTask(DeleteCompleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is deleted. File.delete returns false when nothing was removed, for
		// example when the file is missing.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// onPostExecute runs on the main thread, so the callback may touch views.
		callback.onDeleteComplete(deleted);
	}
}
