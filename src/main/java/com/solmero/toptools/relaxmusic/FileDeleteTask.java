/*
 * Deletes the given paths on a background thread and hands the result to the callback on the main
 * thread. The result is true only if every delete succeeds; because &= does not short-circuit,
 * every path is still tried after a failure.
 */
package com.solmero.toptools.relaxmusic;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for(String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteComplete(deleted);
	}
}
