package com.dravetor.ptorrent;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dravetor.ptorrent.pro.R;

/**
 * Adds or updates a URL off the UI thread, then shows a toast with the result.
 */
public final class AddUrlTask extends AsyncTask<UrlTaskParams, String, Void> {

	/**
	 * State is copied out of the params so onPostExecute can still read it after doInBackground
	 * finishes.
	 */
	String addedUrl = "";
	String updatedUrl = "";
	/**
	 * Must be set before execute; it is never assigned inside this class.
	 */
	public PTorrentApplication app;
	int mode;
	Activity activity;

	private Void saveUrl(UrlTaskParams... params) {
		addedUrl = params[0].url;
		updatedUrl = params[0].name;
		mode = params[0].mode;
		activity = params[0].activity;

		// Any mode other than ADD is treated as an update.
		if (mode == PTorrentApplication.UrlMode.ADD) {
			// The application lock serializes URL list changes with other writers.
			app.getLock().lock();
			try {
				app.addUrl(addedUrl, params[0].start);
			} finally {
				app.getLock().unlock();
			}
		} else {
			app.getLock().lock();
			try {
				app.updateUrl(addedUrl, updatedUrl,params[0].start);
			} finally {
				app.getLock().unlock();
			}

			// Refresh and menu invalidation run on the background thread, and the cast requires
			// the activity to be a MainActivity.
			app.urlList.refresh();

			((MainActivity) activity).invalidateOptionsMenu();
		}

		return null;
	}

	@Override
	protected Void doInBackground(UrlTaskParams... params) {
		return saveUrl(params);
	}

	@Override
	protected void onPostExecute(Void v) {
		if (mode == PTorrentApplication.UrlMode.ADD) {
			Toast.makeText(
					app,
					activity.getString(R.string.added_url)
							+ activity.getString(R.string.colon) + addedUrl,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(
					app,
					activity.getString(R.string.updated_url)
							+ activity.getString(R.string.colon) + updatedUrl,
					Toast.LENGTH_LONG).show();
		}
	}
}
