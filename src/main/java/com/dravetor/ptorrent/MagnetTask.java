package com.dravetor.ptorrent;

import android.os.AsyncTask;
import android.widget.Toast;

import com.dravetor.ptorrent.pro.R;

/**
 * Adds a magnet link in the background once the application is ready, then toasts the outcome.
 */
public final class MagnetTask extends AsyncTask<MagnetParams, String, Void> {
	String result = "";
	/**
	 * Must be assigned before execute.
	 */
	public PTorrentApplication app;

	// Waits until the application is ready, then adds the magnet
	private Void resolveMagnet(MagnetParams... params) {
		// Polls once a second with no timeout, so the task blocks until ready turns true; an
		// interrupt is only logged and polling carries on.
		while (!app.ready) {
			try {
				Thread.sleep(1000);
			} catch (final InterruptedException e) {
				PTorrentApplication.logException(e);
			}
		}

		// A null saveDir selects the plain add, in which case complete is the value the caller
		// passed.
		if (params[0].saveDir == null) {
			result = app.addMagnet(params[0].uri, params[0].sequential,
					params[0].complete);
		} else {
			result = app.addMagnetToDir(params[0].uri, params[0].sequential,
					params[0].complete, params[0].saveDir);
		}

		return null;
	}

	@Override
	protected Void doInBackground(MagnetParams... params) {
		return resolveMagnet(params);
	}

	@Override
	protected void onPostExecute(Void v) {

		Toast.makeText(
				app,
				app.getString(R.string.magnet_url)
						+ app.getString(R.string.colon) + result,
				Toast.LENGTH_SHORT).show();

	}

}
