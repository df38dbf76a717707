/*
 * Edits the tracker list of one torrent. The caller fills the public torrentPath and trackerText
 * before showing the dialog, and both are saved and restored across recreation. On OK the field
 * text is split into lines and passed to setTrackers on a new thread under the application's lock.
 * The dialog is then closed by a task posted back to its view.
 */
package com.dravetor.ptorrent.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.pro.R;

public final class EditTrackersDialog extends DialogFragment {

	/**
	 * Static and shared by every instance; assigned in onCreate.
	 */
	static PTorrentApplication application = null;

	/**
	 * Bundle keys for torrentPath and trackerText.
	 */
	public final String torrentPathStateKey = "tg", trackerTextStateKey = "cj";

	/**
	 * Set by the caller before showing; the dialog copies trackerText into the field but does not
	 * write edits back to it, so the saved value is the initial text.
	 */
	public String torrentPath = "", trackerText = "";

	View dialogView = null;

	EditText trackerField = null;

	Button okButton = null;

	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		application = (PTorrentApplication) getActivity().getApplication();
	}

	public final View onCreateView(final LayoutInflater inflator,
			final ViewGroup container, final Bundle savedInstanceState) {
		dialogView = inflator.inflate(R.layout.edit_trackers_dialog, container,
				false);
		// Restored values replace whatever the caller set, before the field is filled below.
		if (null != savedInstanceState) {
			torrentPath = savedInstanceState.getString(torrentPathStateKey);
			trackerText = savedInstanceState.getString(trackerTextStateKey);
		}
		trackerField = (EditText) dialogView.findViewById(R.id.edTxtTracker);
		trackerField.setText(trackerText);
		okButton = (Button) dialogView.findViewById(R.id.btnTrackerOk);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				new Thread() {
					public final void run() {
						application.getLock().lock();
						try {
							// One tracker per line; an empty field gives a single empty entry, and
							// the count passed is the array length.
							final String[] newTrackers = trackerField.getText()
									.toString()
									.split(application.getString(R.string.new_line));
							application.setTrackers(torrentPath, newTrackers,
									newTrackers.length);
						} finally {
							application.getLock().unlock();
						}
						// Closed on the UI thread after the lock is released; a view no longer on
						// screen runs nothing, and a close after the state was saved is allowed.
						dialogView.post(new Runnable() {
							public void run() {
								dismissAllowingStateLoss();
							}
						});
					}
				}.start();
			}
		});
		Button cancelButton = (Button) dialogView
				.findViewById(R.id.btnTrackerCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public final void onClick(View view) {
				dismiss();
			}
		});
		return dialogView;
	}

	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(this.torrentPathStateKey, this.torrentPath);
		outState.putString(this.trackerTextStateKey, this.trackerText);
	}
}
