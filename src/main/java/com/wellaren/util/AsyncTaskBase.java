/*
 * Adapts android.os.AsyncTask to a no-argument form with an Object result. execute wraps the four
 * abstract callbacks in a fresh AsyncTask and starts it.
 */
package com.wellaren.util;

import android.os.AsyncTask;

/**
 * Runs doInBackground off the main thread and the other callbacks on it. Tasks run one after another
 * in the order they were started.
 */
public abstract class AsyncTaskBase {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	/**
	 * Becomes RUNNING on execute and FINISHED only after onPostExecute returns; a cancelled task
	 * stays RUNNING.
	 */
	public Status status = Status.PENDING;

	protected abstract void onPreExecute();

	protected abstract Object doInBackground();

	protected abstract void onPostExecute(Object result);

	protected abstract void onCancelled();

	/**
	 * Each call builds and starts a new AsyncTask, so calling it twice runs the work twice. Like
	 * AsyncTask.execute, it belongs on the main thread.
	 */
	public final void execute() {
		status = Status.RUNNING;
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				AsyncTaskBase.this.onPreExecute();
			}

			@Override
			protected Object doInBackground(Void... voids) {
				return AsyncTaskBase.this.doInBackground();
			}

			@Override
			protected void onPostExecute(Object result) {
				AsyncTaskBase.this.onPostExecute(result);
				AsyncTaskBase.this.status = AsyncTaskBase.Status.FINISHED;
			}

			@Override
			protected void onCancelled() {
				AsyncTaskBase.this.onCancelled();
			}
		}.execute();
	}
}
