/*
 * Builds a .torrent file from a chosen file or folder. The dialog collects a source path,
 * trackers, web seeds, a comment and a file name, and CreateTorrentTask copies them off the views.
 * It then runs the creation on its own thread under the application's lock and polls piece counts
 * to drive a horizontal progress dialog. On success it can add the new torrent for seeding. The
 * outcome goes through messageHandler, which shows a toast and closes this dialog. The flag
 * stopped tells onPostExecute whether onStop has already dismissed the progress dialog.
 */
package com.dravetor.ptorrent.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetor.ptorrent.FileBrowserActivity;
import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.pro.R;

import java.io.File;

public final class CreateTorrentDialog extends DialogFragment {

	/**
	 * Static, so it is shared by every instance; assigned in onCreate before any view or task uses
	 * it.
	 */
	static PTorrentApplication application = null;

	SharedPreferences prefs = null;

	/**
	 * Bundle keys for saveDir and sourcePath, written in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	public final String saveDirStateKey = "sq", sourcePathStateKey = "rq";

	TextView sourcePathView = null, fileNameLabel = null;

	EditText trackerField = null, webSeedsField = null, commentField = null,
			torrentNameField = null;

	CheckBox startSeedingCheck = null;

	View rootView = null;

	ProgressDialog progressDialog = null;

	/**
	 * Read from an integer resource in onCreateView and passed unchanged as the priority of the
	 * torrent added for seeding.
	 */
	int torrentPriority = 0;

	/**
	 * Set by onStop and cleared by each task's onPreExecute; onPostExecute checks it so it does
	 * not dismiss a progress dialog that onStop already closed.
	 */
	private boolean stopped = false;

	Button selectButton = null, changeButton = null, createButton = null,
			cancelButton = null;

	public TextView saveDirView = null;

	/**
	 * Runs one creation: reads the views on the UI thread, hands the work to a plain thread, polls
	 * that thread from doInBackground, and reports back on the UI thread.
	 */
	private final class CreateTorrentTask extends AsyncTask<Void, Integer, Void> {

		String sourcePath = null, torrentFilePath = null, comment = null;

		String[] trackers = null;

		String[] webSeeds = null;

		/**
		 * Written by the worker thread and read by the polling loop, hence volatile.
		 */
		volatile boolean workerDone = false, startSeeding = false;

		/**
		 * result stays -1 until createTorrent returns; only 0 counts as success. maxProgress stays
		 * 0 until the application reports a nonzero piece count.
		 */
		volatile int result = -1, maxProgress = 0;

		/**
		 * Set on the UI thread only after setMax has run, so progress is never published against a
		 * max of 0.
		 */
		volatile boolean progressShown = false;

		Activity activity = null;

		CreateTorrentTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// The target is saveDir, the slash resource, the typed name and the torrent extension
			// resource, joined in that order.
			torrentFilePath = saveDir + getString(R.string.slash)
					+ torrentNameField.getText().toString()
					+ getString(R.string.dotTorrentExtension);
			String message = String.format(
					getString(R.string.creating_torrent), torrentFilePath);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(getString(R.string.please_wait));
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// cancel(true) only marks the task; the polling loop sees isCancelled,
							// asks the application to stop, and onCancelled runs instead of
							// onPostExecute.
							CreateTorrentTask.this.cancel(true);
						}
					});
			stopped = false;
			// maxProgress is still 0 on a fresh task; the real maximum is set later from the
			// polling loop.
			progressDialog.setMax(maxProgress);
			progressDialog.show();

			// All view contents are copied here on the UI thread, so the worker thread reads only
			// plain fields.
			sourcePath = sourcePathView.getText().toString();
			// Each line becomes one tracker; an empty field splits into a single empty string, not
			// an empty array.
			trackers = trackerField.getText().toString()
					.split(getString(R.string.new_line));
			webSeeds = webSeedsField.getText().toString()
					.split(getString(R.string.new_line));
			comment = commentField.getText().toString();
			startSeeding = startSeedingCheck.isChecked();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// createTorrent blocks while it holds the application lock, so it runs on its own
			// thread and doInBackground stays free to poll progress and notice cancellation.
			new Thread() {
				public void run() {
					application.getLock().lock();
					try {
						result = application.createTorrent(sourcePath, trackers,
								trackers.length, webSeeds, webSeeds.length,
								comment, torrentFilePath);
					} finally {
						application.getLock().unlock();
					}
					// Set after the lock is released, so the loop ends only once the lock is free
					// for addTorrent below.
					workerDone = true;
				}
			}.start();
			// Poll the worker for progress until it finishes or the task is cancelled
			while (true) {
				if (workerDone) {
					break;
				}
				if (isCancelled()) {
					// The loop does not wait for the worker to finish after asking the application
					// to cancel.
					application.cancelCreation();
					break;
				}
				try {
					// A 50 ms poll gives at most about 20 progress updates per second.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The piece count is queried on every pass until it is nonzero; after that it is
				// fixed and pushed to the dialog once, on the UI thread.
				if (0 == maxProgress) {
					maxProgress = application.creationPieceCount();
					if (0 != maxProgress) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// onStop may have closed the progress dialog meanwhile.
								if (progressDialog != null)
									progressDialog.setMax(maxProgress);
								progressShown = true;
							}
						});
					}
				}
				if (progressShown) {
					publishProgress(application.creationPiecesDone());
				}
			}
			// Seeding happens only when creation returned 0 and the task was not cancelled. The
			// save path is the source's parent directory, the folder that holds the file or folder
			// the torrent was built from.
			if (0 == result && !this.isCancelled()) {
				if (startSeeding) {
					PTorrentApplication.TorrentParams torrentParams = new PTorrentApplication.TorrentParams();
					torrentParams.path = torrentFilePath;
					torrentParams.savePath = sourceParentDir;
					torrentParams.sequential = false;
					torrentParams.priority = torrentPriority;
					torrentParams.size = 0;
					application.getLock().lock();
					try {
						application.addTorrent(torrentParams);
					} finally {
						application.getLock().unlock();
					}
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Because onPostExecute is skipped after a cancel, this dialog stays open and the user
			// can try again.
			Toast.makeText(
					CreateTorrentDialog.this.getContext(),
					CreateTorrentDialog.this
							.getString(R.string.creating_torrent_cancelled),
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (progressDialog != null)
				progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Skipped when onStop already dismissed and nulled the progress dialog.
			if (!stopped && progressDialog != null
					&& progressDialog.isShowing()) {
				PTorrentApplication.log("ope() ctp dismiss()");
				progressDialog.dismiss();
				progressDialog = null;
			}
			String message = "";
			if (0 == result) {
				PTorrentApplication.log("ope() df dismiss()");
				message = String.format(
						application
								.getString(R.string.torrent_created),
						torrentFilePath);
			} else {
				message = application
						.getString(R.string.torrent_unable_to_create_torrent);
			}
			// The message travels in a Bundle under "msg" and is read back under the same key in
			// messageHandler.
			Message dismissDialogMsg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putSerializable("msg", message);
			dismissDialogMsg.setData(bundle);
			messageHandler.sendMessage(dismissDialogMsg);
		}
	}

	/**
	 * Created with the no-argument constructor, so it handles messages on the looper of the thread
	 * that built the fragment.
	 */
	Handler messageHandler = new Handler() {
		public final void handleMessage(final Message message) {
			final Bundle bundle = message.getData();
			final String messageContent = (String) bundle
					.getSerializable("msg");
			Toast.makeText(application, messageContent, Toast.LENGTH_LONG)
					.show();
			// The task may end after the state was saved, with the app in the background.
			dismissAllowingStateLoss();
		}
	};

	/**
	 * Starting folder of the source picker: the source's parent for a file, the folder itself for
	 * a folder, or the default save directory before any source is chosen.
	 */
	String browseDir = null;

	public String saveDir = null;

	/**
	 * sourceParentDir becomes the seeding save path; torrentFileName holds the name suggested from
	 * the source.
	 */
	String sourcePath = null, sourceParentDir = null, torrentFileName = null;

	/**
	 * Accepts a file or non-empty folder; null is ignored, and an empty or unreadable folder shows a
	 * toast and leaves the previous source in place.
	 */
	public final void setSourcePath(final String sourcePath) {
		if (null != sourcePath) {
			final File sourceFile = new File(sourcePath);
			if (sourceFile.isFile()) {
				// For a file the picker reopens in its containing folder; for a folder it reopens
				// inside that folder.
				browseDir = sourceFile.getParent();
			} else {
				browseDir = sourcePath;
				final File[] children = sourceFile.listFiles();
				// listFiles returns null for an unreadable path or a non-folder, and that case is
				// rejected like an empty folder. The return comes after browseDir has already been
				// updated.
				if (null == children || 0 == children.length) {
					Toast.makeText(getContext(),
							getString(R.string.torrent_selected_folder_empty),
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			this.sourcePath = sourcePath;
			sourcePathView.setText(this.sourcePath);
			// Split on the slash resource; the last segment is the source's own name.
			final String[] pathArray = sourcePath
					.split(getString(R.string.slash));
			final String sourceName;
			if (pathArray.length > 0) {
				sourceName = pathArray[pathArray.length - 1];
				sourceParentDir = sourceFile.getParent();
			} else {
				sourceName = getString(R.string.root);
				sourceParentDir = sourceFile.toString();
			}
			// replaceAll reads its first argument as a regex; each match of the space resource in
			// the name is replaced by the dot resource.
			final String defaultTorrentFileName = sourceName.replaceAll(
					getString(R.string.space), getString(R.string.dot));
			this.torrentFileName = defaultTorrentFileName;
			torrentNameField.setText(defaultTorrentFileName);
			// Create becomes usable only once a source has passed the checks above.
			createButton.setEnabled(true);
		}
	}

	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// The retained fragment, and with it a running task and its progress fields, survives
		// activity recreation.
		setRetainInstance(true);
		application = (PTorrentApplication) getActivity().getApplication();
	}

	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The priority comes from the resource default on each view creation, not from
		// preferences.
		torrentPriority = getResources().getInteger(
				R.integer.pref_default_torrent_priority);

		rootView = inflater.inflate(R.layout.create_torrent_dialog, container,
				false);
		sourcePathView = (TextView) rootView
				.findViewById(R.id.textTorrentSourceFileOrFolderPath);
		trackerField = (EditText) rootView.findViewById(R.id.edTxtTracker);
		webSeedsField = (EditText) rootView.findViewById(R.id.edTxtWebSeeds);
		commentField = (EditText) rootView.findViewById(R.id.edTxtComment);
		torrentNameField = (EditText) rootView
				.findViewById(R.id.edTxtTorrentFileName);
		startSeedingCheck = (CheckBox) rootView
				.findViewById(R.id.checkboxStartSeeding);
		fileNameLabel = (TextView) rootView
				.findViewById(R.id.textFileNameLabel);
		saveDirView = (TextView) rootView
				.findViewById(R.id.textCreateTorrentSaveDirectoryPath);

		selectButton = (Button) rootView.findViewById(R.id.dialogButtonSelect);
		changeButton = (Button) rootView.findViewById(R.id.dialogButtonChange);
		createButton = (Button) rootView.findViewById(R.id.dialogButtonCreate);
		cancelButton = (Button) rootView.findViewById(R.id.dialogBtnCancel);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The label gets the torrent extension appended in brackets after the star resource, as a
		// hint to the file name format.
		fileNameLabel.append(getString(R.string.open_bracket)
				+ getString(R.string.star)
				+ getString(R.string.dotTorrentExtension)
				+ getString(R.string.close_bracket));

		// On restore, setSourcePath re-runs its checks and refills the name field; a null saved
		// source is ignored, so browseDir keeps its previous value.
		if (null != savedInstanceState) {
			saveDir = savedInstanceState.getString(saveDirStateKey);
			setSourcePath(savedInstanceState.getString(sourcePathStateKey));
		} else {
			final Resources res = getResources();
			final String defaultSaveDir = res
					.getString(R.string.pref_default_save_dir_path);
			// On first show, both the picker start and the save directory come from the default
			// save-dir preference, falling back to the resource default.
			browseDir = prefs.getString(
					getString(R.string.pref_key_default_save_dir),
					defaultSaveDir);
			saveDir = browseDir;
		}
		saveDirView.setText(saveDir);
		selectButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View view) {
				Intent intent = new Intent("ap", null,
						getActivity(), FileBrowserActivity.class);
				intent.putExtra("ai", browseDir);
				// Started from the activity, so the picked path arrives in the activity's
				// onActivityResult, not in this fragment.
				getActivity().startActivityForResult(intent, 10);
			}
		});
		changeButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View view) {
				Intent intent = new Intent("qa", null,
						getActivity(), FileBrowserActivity.class);
				intent.putExtra("ai", saveDir);
				getActivity().startActivityForResult(intent, 1);
			}
		});
		createButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View view) {
				final String torrentName = torrentNameField.getText().toString();
				// The name is checked only for emptiness; a name that already exists in saveDir is
				// not detected here.
				if (!torrentName.isEmpty()) {
					new CreateTorrentTask(getActivity()).execute();
				} else {
					Toast.makeText(getContext(),
							getString(R.string.torrent_file_name_empty),
							Toast.LENGTH_LONG).show();
				}
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View view) {
				dismiss();
			}
		});
		return rootView;
	}

	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(saveDirStateKey, saveDir);
		// Only these two values are saved; the name field is rebuilt from the source by
		// setSourcePath on restore.
		outState.putString(sourcePathStateKey, sourcePath);
	}

	public final void onStop() {
		super.onStop();
		// Dismissing here keeps the progress dialog from outliving the visible activity; the task
		// keeps running and only posts to the dialog when it is non-null.
		stopped = true;
		if (null != progressDialog && progressDialog.isShowing()) {
			PTorrentApplication.log("os() ctp dismiss()");
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
