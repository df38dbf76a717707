/*
 * Background task that adds a URL or replaces one through the application while holding the
 * application's lock, then reports the URL in a toast.
 */
package com.dravetor.ptorrent;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dravetor.ptorrent.pro.R;

public final class AddUrlTask extends AsyncTask<UrlTaskParams, String, Void> {

	String url = "";
	String newUrl = "";
	/**
	 * Must be assigned before execute, since both the background work and the toast use it.
	 */
	public PTorrentApplication app;
	int mode;
	Activity activity;

	/**
	 * The params are copied into fields because onPostExecute still needs mode, url, newUrl and
	 * the activity after the background work ends.
	 */
	private Void saveUrl(UrlTaskParams... params) {
		url = params[0].url;
		newUrl = params[0].newUrl;
		mode = params[0].mode;
		activity = params[0].activity;

		if (mode == PTorrentApplication.UrlMode.ADD) {
			app.getLock().lock();
			try {
				app.addUrl(url, params[0].autoDownload);
			} finally {
				// Unlocking in finally keeps the lock from staying held if the add or update
				// throws.
				app.getLock().unlock();
			}
		} else {
			app.getLock().lock();
			try {
				app.updateUrl(url, newUrl,params[0].autoDownload);
			} finally {
				app.getLock().unlock();
			}

			// Only the update path refreshes the list and the menu, and the cast requires the
			// caller's activity to be a MainActivity in that mode.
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
							+ activity.getString(R.string.colon) + url,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(
					app,
					activity.getString(R.string.updated_url)
							+ activity.getString(R.string.colon) + newUrl,
					Toast.LENGTH_LONG).show();
		}
	}
}
